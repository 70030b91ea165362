package com.melrotec.miuix.cardface.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.melrotec.miuix.cardface.core.CardSync
import com.melrotec.miuix.cardface.core.GalleryImage

/** 删除图库图片：先删文件，再清除指向它的卡片替换并写出映射快照。 */
internal fun deleteImage(
    model: AppModel,
    image: GalleryImage,
    context: Context,
    revision: MutableIntState,
) {
    runCatching {
        // The file is deleted before its replacements are cleared, so a delete that throws
        // leaves the mappings as they were.
        model.store.delete(image.name)
        model.prefs.allCardUrls().forEach { u ->
            if (model.prefs.replacementFor(u) == image.name) model.prefs.setReplacement(u, null)
        }
        CardSync.writeMapSnapshot(context, model.prefs)
        revision.intValue++
    }.onSuccess { model.notify("已删除 ${image.name}") }
        .onFailure { model.notify("删除失败：${it.message}") }
}
