package com.melrotec.miuix.cardface.ui

/** 默认的 LazyGrid contentType：始终返回 null。 */
object CatalogGridNullContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item in the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
