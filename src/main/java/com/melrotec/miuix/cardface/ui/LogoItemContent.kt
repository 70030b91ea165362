package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// One logo chip per (asset, name) pair; tapping it selects that asset.
internal class LogoItemContent(
    private val items: List<Pair<String, String>>,
    private val draft: EditorDraft,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Pairs are (asset id, name); selection compares ids, so chips with duplicate ids
        // highlight together.
        val (id, name) = items[index]
        LogoChip(
            text = name,
            selected = draft.logoAsset == id,
            onClick = { draft.logoAsset = id },
        )
    }
}
