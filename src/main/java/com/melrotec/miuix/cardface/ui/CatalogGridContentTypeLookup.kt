/*
 * Adapts a per-item content-type function into the index-based form a lazy grid asks for.
 */
package com.melrotec.miuix.cardface.ui

import com.melrotec.miuix.cardface.core.catalog.CatalogItem

class CatalogGridContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<CatalogItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
