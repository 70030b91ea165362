package com.melrotec.miuix.cardface.ui

/** 默认的 LazyGrid key：始终返回 null。 */
object CatalogGridNullKey : (Any?) -> Any? {
    /**
     * Returning null makes the grid key each item by its position instead.
     */
    override fun invoke(item: Any?): Any? = null
}
