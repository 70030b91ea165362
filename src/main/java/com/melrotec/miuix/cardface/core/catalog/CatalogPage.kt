package com.melrotec.miuix.cardface.core.catalog

/**
 * Plain holder; nothing ties page to pages or items.size to total.
 */
data class CatalogPage(
    val items: List<CatalogItem>,
    /** Current page. */
    val page: Int,
    /** Total page count. */
    val pages: Int,
    /** Total item count. */
    val total: Int,
    /** True when this page was served from the cache. */
    val cached: Boolean = false,
)
