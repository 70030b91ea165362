/*
 * A zero-argument callback that passes the captured face's url to onOpenEditor.
 */
package com.melrotec.miuix.cardface.ui

import com.melrotec.miuix.cardface.core.CardFaceItem

internal class OpenEditorAction(
    private val onOpenEditor: (String) -> Unit,
    private val face: CardFaceItem,
) : () -> Unit {
    override fun invoke() {
        onOpenEditor(face.url)
    }
}
