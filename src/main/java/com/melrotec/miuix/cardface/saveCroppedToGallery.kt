/*
 * Completes a named pending card save on the IO dispatcher, then clears the pending bitmap, bumps
 * the store, reports and pops.
 */
package com.melrotec.miuix.cardface

import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.ui.AppModel
import com.melrotec.miuix.cardface.ui.NavState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** After the user names the card in the pending "name the card" dialog, finish its gallery save+pop. */
suspend fun saveCroppedToGallery(
    model: AppModel,
    bitmap: android.graphics.Bitmap,
    nav: NavState,
    pendingGalleryName: MutableState<String>,
    pendingGallerySave: MutableState<android.graphics.Bitmap?>,
) {
    // Blank input falls back to the default name; if uniqueName throws, the raw default name is
    // used.
    val name = runCatching {
        model.store.uniqueName(pendingGalleryName.value.ifBlank { model.store.defaultName() })
    }.getOrDefault(model.store.defaultName())
    val saved = withContext(Dispatchers.IO) { saveCardWithName(model, bitmap, name) }
    // Recycled once saved; the bitmap cannot be drawn afterwards.
    bitmap.recycle()
    pendingGallerySave.value = null
    model.bumpStore()
    model.notify(if (saved) "已保存到图库：$name" else "保存失败")
    nav.pop()
}
