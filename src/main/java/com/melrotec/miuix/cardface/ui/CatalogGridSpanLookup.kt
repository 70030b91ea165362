/*
 * Turns a per-item span function into the index-based form a lazy grid takes. The grid's span
 * scope is passed through unchanged.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.melrotec.miuix.cardface.core.catalog.CatalogItem

class CatalogGridSpanLookup(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<CatalogItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be valid for items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
