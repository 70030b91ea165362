/*
 * When the disposable effect leaves composition, the model's gallery preview flag is set back to
 * false.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.runtime.DisposableEffectResult

/* 释放时清理预览可见状态。 */
internal class GalleryPreviewDispose(
    private val model: AppModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.galleryPreviewVisible = false
    }
}
