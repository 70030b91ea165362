/*
 * Adapts a per-image span function into the index-based form the lazy grid's span callback uses,
 * passing the scope through unchanged.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.melrotec.miuix.cardface.core.GalleryImage

/* 将图片映射为 Lazy 网格项跨度策略。 */
internal class GalleryGridSpan(
    private val span: (LazyGridItemSpanScope, GalleryImage) -> GridItemSpan,
    private val items: List<GalleryImage>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
