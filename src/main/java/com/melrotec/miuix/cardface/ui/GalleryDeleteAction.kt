package com.melrotec.miuix.cardface.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.melrotec.miuix.cardface.core.CardSync
import com.melrotec.miuix.cardface.core.GalleryImage

/** 删除图库图片：先清除指向它的卡片替换，再删文件并写出映射快照。 */
internal fun deleteImage(
    model: AppModel,
    image: GalleryImage,
    context: Context,
    state: MutableIntState,
) {
    runCatching {
        // Replacements are cleared before the file is deleted; if the delete throws, they stay
        // cleared and no snapshot is written.
        model.prefs.allCardUrls().forEach { u ->
            if (model.prefs.replacementFor(u) == image.name) model.prefs.setReplacement(u, null)
        }
        model.store.delete(image.name)
        CardSync.writeMapSnapshot(context, model.prefs)
        state.intValue++
    }.onSuccess { model.notify("已删除 ${image.name}") }
        .onFailure { model.notify("删除失败：${it.message}") }
}
