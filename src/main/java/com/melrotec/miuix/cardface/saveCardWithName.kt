/*
 * Saves a bitmap under the given name, reporting any thrown failure as false.
 */
package com.melrotec.miuix.cardface

import android.graphics.Bitmap

import com.melrotec.miuix.cardface.ui.AppModel

internal fun saveCardWithName(model: AppModel, bitmap: Bitmap, name: String): Boolean =
    try { model.store.save(bitmap, name); true } catch (_: Throwable) { false }
