/*
 * Adapts a per-item content-type function to the index-based form that list builders take.
 */
package com.melrotec.miuix.cardface.ui

internal class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
