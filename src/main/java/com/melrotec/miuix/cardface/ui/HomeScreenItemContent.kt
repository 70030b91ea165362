/*
 * Renders one lazy-grid cell for the card face at a given index, passing its replacement as a
 * preview URI and routing taps to the editor callback and options into shared sheet state.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.melrotec.miuix.cardface.core.CardFaceItem
import com.melrotec.miuix.cardface.core.ImageStore

@Composable
internal fun LazyGridItemScope.HomeScreenItemContent(
    items: List<CardFaceItem>,
    index: Int,
    animationsEnabled: Boolean,
    onOpenEditor: (CardFaceItem) -> Unit,
    store: ImageStore,
    sheetFace: MutableState<CardFaceItem?>,
) {
    // The caller must pass an index inside items, or this lookup throws.
    val face = items[index]
    // Without animations, a plain Modifier keeps item moves instant.
    val placement = if (animationsEnabled) Modifier.animateItem() else Modifier
    // A replacement whose file URI can't be resolved gets an empty preview.
    val preview = face.replacement?.let { runCatching { store.fileUri(it) }.getOrDefault("") }

    // Preview stays null when the face has no replacement. Options writes this face into
    // sheetFace, which whoever holds that state reads.
    CardFaceTile(
        face = face,
        preview = preview,
        onOpen = { onOpenEditor(face) },
        onOptions = { sheetFace.value = face },
        modifier = placement,
    )
}
