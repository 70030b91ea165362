/*
 * Pairs an optional preview bitmap with an optional model string.
 */
package com.melrotec.miuix.cardface.ui

import android.graphics.Bitmap

internal data class EditorPreviewState(
    val bitmap: Bitmap?,
    val model: String?,
)
