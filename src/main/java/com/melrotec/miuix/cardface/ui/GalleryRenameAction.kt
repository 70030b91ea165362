/*
 * Any exception, from the store rename onward, skips the remaining steps and shows its message
 * instead.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.melrotec.miuix.cardface.core.CardSync

/* 重命名图库图片，并把指向旧名的卡片替换改到新名；成功或失败都给出提示。 */
internal fun renameImage(
    model: AppModel,
    oldName: String,
    newBase: String,
    context: Context,
    revision: MutableIntState,
) {
    runCatching {
        // The name returned by the store, not newBase, is used for the replacements and the
        // message.
        val newName = model.store.rename(oldName, newBase)
        model.prefs.allCardUrls().forEach { u ->
            if (model.prefs.replacementFor(u) == oldName) model.prefs.setReplacement(u, newName)
        }
        // Written after every replacement is updated, so the snapshot holds the new mappings.
        CardSync.writeMapSnapshot(context, model.prefs)
        model.bumpStore()
        revision.intValue++
        newName
    }.onSuccess { newName -> model.notify("已重命名为 $newName") }
        .onFailure { model.notify("重命名失败：${it.message}") }
}
