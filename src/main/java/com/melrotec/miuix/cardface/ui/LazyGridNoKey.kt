/*
 * A key function that returns null for every item it is given.
 */
package com.melrotec.miuix.cardface.ui

private object LazyGridNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
