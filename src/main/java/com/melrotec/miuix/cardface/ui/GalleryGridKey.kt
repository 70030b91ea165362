/*
 * Turns an index into the key that the per-image key function returns for items at that index.
 */
package com.melrotec.miuix.cardface.ui

import com.melrotec.miuix.cardface.core.GalleryImage

/* 将索引处的图片映射为 Lazy 稳定键。 */
internal class GalleryGridKey(
    private val key: (GalleryImage) -> Any?,
    private val items: List<GalleryImage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
