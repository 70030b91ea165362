/*
 * Maps a grid index to the content type of the item at that position.
 */
package com.melrotec.miuix.cardface.ui

private class LazyGridContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
