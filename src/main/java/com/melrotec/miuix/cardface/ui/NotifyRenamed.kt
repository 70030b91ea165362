/*
 * Builds the rename confirmation notice and posts it through the model.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.core.CardFaceItem

internal suspend fun notifyRenamed(
    model: AppModel,
    renameInput: MutableState<String>,
    renaming: CardFaceItem,
) {
    // A blank input falls back to the item's current displayName.
    model.notify("已重命名为「${renameInput.value.ifBlank { renaming.displayName }}」")
}
