/*
 * Thin suspend wrapper that saves a bitmap under the final name through the store.
 */
package com.melrotec.miuix.cardface.ui

import android.graphics.Bitmap
import com.melrotec.miuix.cardface.core.ImageStore
import java.io.File

internal suspend fun saveAppliedImage(
    store: ImageStore,
    bitmap: Bitmap,
    finalName: String,
): File = store.saveApplied(bitmap, finalName)
