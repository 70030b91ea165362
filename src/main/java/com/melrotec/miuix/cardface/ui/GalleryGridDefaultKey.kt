/*
 * Returns null for every image, so all items share the same value.
 */
package com.melrotec.miuix.cardface.ui

import com.melrotec.miuix.cardface.core.GalleryImage

/* 默认内容类型：始终为 null。 */
internal object GalleryGridDefaultKey : (GalleryImage) -> Any? {
    override fun invoke(image: GalleryImage): Any? = null
}
