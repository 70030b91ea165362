/*
 * A zero-argument callback that writes the captured face into sheetFace, so composables reading
 * that state see the new value.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.core.CardFaceItem

private class SetSheetFaceAction(
    private val face: CardFaceItem,
    private val sheetFace: MutableState<CardFaceItem?>,
) : () -> Unit {
    override fun invoke() {
        sheetFace.value = face
    }
}
