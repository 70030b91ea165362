/*
 * Maps a grid index to the key computed from the item at that position.
 */
package com.melrotec.miuix.cardface.ui

private class LazyGridKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
