/*
 * Adapts a per-item key function into an index-based lookup over the same item list.
 */
package com.melrotec.miuix.cardface.ui

import com.melrotec.miuix.cardface.core.catalog.CatalogItem

class CatalogGridKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<CatalogItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
