package com.melrotec.miuix.cardface.ui

import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.core.CardFaceItem

internal suspend fun notifyRenamed(
    model: AppModel,
    inputDelegate: MutableState<String>,
    renaming: CardFaceItem,
) {
    val value = inputDelegate.value
    // A blank input falls back to the existing displayName in the message.
    model.notify("已重命名为「${value.ifBlank { renaming.displayName }}」")
}
