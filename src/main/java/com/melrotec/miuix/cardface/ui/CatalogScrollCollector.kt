/*
 * Receives pairs of last visible item index and total item count, and calls loadMore when the grid
 * nears its end. loadMore is given the catalog state holders this collector was built with.
 * Paging, loading, error and item state all live in those shared Compose states, so the collector
 * keeps no state of its own.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melrotec.miuix.cardface.core.catalog.CatalogCategory
import com.melrotec.miuix.cardface.core.catalog.CatalogItem
import com.melrotec.miuix.cardface.core.catalog.CatalogPage
import com.melrotec.miuix.cardface.core.catalog.CatalogRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogScrollCollector(
    private val gridState: LazyGridState,
    private val category: CatalogCategory,
    private val scope: CoroutineScope,
    private val mode: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val pageInfo: MutableState<CatalogPage?>,
    private val page: MutableIntState,
    private val error: MutableState<String?>,
    private val generation: MutableIntState,
    private val appliedSearch: MutableState<String>,
    private val appliedFilter: MutableState<String>,
    private val repo: CatalogRepository,
    private val itemsCategory: MutableState<CatalogCategory?>,
    private val items: MutableState<List<CatalogItem>>,
    private val loadMoreJob: MutableState<Job?>
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisibleItem, totalItemsNumber) = value

        // Nothing loads while the first visible item is still index 0, so a list that fits on
        // screen without scrolling never triggers paging from here.
        val haveScrolled = gridState.firstVisibleItemIndex > 0

        // The zero check matters because with no items the threshold would be -5, and any index
        // would pass it.
        if (!haveScrolled || totalItemsNumber <= 0) {
            return
        }

        // Load the next page once the last visible item is within five items of the end.
        val endScrollThreshold = totalItemsNumber - 5
        // For example, with 40 items the threshold is 35, so a last visible index of 35 or more
        // calls loadMore, and every emission in that range calls it again.
        val isEndScroll = lastVisibleItem >= endScrollThreshold
        if (isEndScroll) {
            loadMore(
                category, scope, mode, loading, pageInfo, page, error, generation, appliedSearch,
                appliedFilter, repo, itemsCategory, items, loadMoreJob
            )
        }
    }
}
