/*
 * Acts as a no-argument callback: it loads the picked image from the store by name and, if that
 * works, installs it as the draft's local background.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.runtime.MutableState
import com.melrotec.miuix.cardface.core.GalleryImage
import com.melrotec.miuix.cardface.core.ImageStore
import kotlinx.coroutines.CoroutineScope

// Uses a saved gallery image as the local background and closes the gallery sheet.
internal class GalleryPickAction(
    private val store: ImageStore,
    private val image: GalleryImage,
    private val draft: EditorDraft,
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val showGallerySheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val bmp = store.load(image.name)
        if (bmp != null) {
            draft.localBitmap = bmp
            // Crop and URI are cleared so nothing from an earlier pick applies to the new bitmap.
            draft.localCrop = null
            draft.localUri = null
            showGallerySheet.value = false
        } else {
            // A failed load leaves the sheet open.
            toast(scope, model, "\u8FD9\u5F20\u56FE\u8BFB\u4E0D\u51FA\u6765\uFF1A" + image.name)
        }
    }
}
