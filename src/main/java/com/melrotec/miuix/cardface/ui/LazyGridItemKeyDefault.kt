package com.melrotec.miuix.cardface.ui

// Default content type for grid items: none.
internal object LazyGridItemKeyDefault : (Any?) -> Any? {
    /**
     * Null for every item, so all grid items share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
