package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.melrotec.miuix.cardface.core.ImageStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun GalleryGrid(
    store: ImageStore,
    scope: CoroutineScope,
    model: AppModel,
    draft: EditorDraft,
    showGallerySheet: MutableState<Boolean>,
) {
    // The grid recomposes whenever the store's image list changes.
    val imgs by store.images.collectAsState()
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
    ) {
        items(imgs) { img ->
            GalleryPickTile(
                img,
                {
                    // The steps run in order in one coroutine, so the sheet closes only after the
                    // new bitmap is set.
                    scope.launch {
                        // The current background is removed from the store before the pick
                        // replaces it.
                        store.deleteImage(draft.bg?.id)
                        draft.bg = img
                        draft.view.setSourceBitmap(model.loadBitmap(img))
                        showGallerySheet.value = false
                    }
                },
            )
        }
    }
}
