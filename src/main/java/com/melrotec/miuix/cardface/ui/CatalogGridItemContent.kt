/*
 * Draws one catalog grid cell. It looks up the item by index and asks the repository for the
 * item's local image and favorite flag. Taps are sent into the shared selection state, and
 * favorite toggles go back through the repository.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.core.catalog.CatalogItem
import com.melrotec.miuix.cardface.core.catalog.CatalogRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyGridItemScope.CatalogGridItemContent(
    index: Int,
    items: List<CatalogItem>,
    repo: CatalogRepository,
    useThumbnails: Boolean,
    coroutineScope: CoroutineScope,
    model: AppModel,
    selected: MutableState<CatalogItem?>,
    localRevision: MutableIntState,
) {
    // The grid supplies the index, and it must lie inside items, or the list access throws.
    val item = items[index]
    val local = repo.localImage(item)
    val fav = repo.isFavorite(item)
    // If a favorite toggle throws, the error is reported on coroutineScope. localRevision is
    // bumped whether or not the toggle succeeded, so anything reading it recomposes.
    CatalogTile(
        item = item,
        local = local,
        useThumbnails = useThumbnails,
        favorite = fav,
        onTap = SelectCatalogItemAction(item, selected),
        onToggleFav = {
            runCatching { repo.toggleFavorite(item) }
                .onFailure { failure -> coroutineScope.launch { notifyFavoriteFailure(model, failure) } }
            // 递增本地版本号以刷新收藏状态
            localRevision.intValue = localRevision.intValue + 1
        },
    )
}
