/*
 * Adapts a per-image content-type function into an index-based one by looking up each index in
 * items.
 */
package com.melrotec.miuix.cardface.ui

import com.melrotec.miuix.cardface.core.GalleryImage

/* 将图片映射为网格项内容类型。 */
internal class GalleryGridContentType(
    private val contentType: (GalleryImage) -> Any?,
    private val items: List<GalleryImage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
