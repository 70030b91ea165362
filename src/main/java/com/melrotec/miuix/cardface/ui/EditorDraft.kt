/*
 * Holds one editor session's Compose-observable state for a fixed card URL: a pending local image
 * with optional crop and logo, the corner-rounding choice, and save progress and error. Writing
 * any field recomposes the composables that read it.
 */
package com.melrotec.miuix.cardface.ui

import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class EditorDraft(
    val url: String,
) {
    var localUri by mutableStateOf<Uri?>(null)
    var localBitmap by mutableStateOf<Bitmap?>(null)
    var localCrop by mutableStateOf<RectF?>(null)
    var logoAsset by mutableStateOf<String?>(null)
    var roundCorners by mutableStateOf(true)
    var saving by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /**
     * Resets only the image choice; url, roundCorners, saving and error keep their values.
     */
    fun clearPendingImage() {
        localUri = null
        localBitmap = null
        localCrop = null
        logoAsset = null
    }
}
