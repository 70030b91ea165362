/*
 * Turns a per-item key function into an index-based one for lists.
 */
package com.melrotec.miuix.cardface.ui

internal class LazyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
