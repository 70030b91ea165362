package com.melrotec.miuix.cardface.ui

// Default content type for list items: none.
internal object LazyItemKeyDefault : (Any?) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
