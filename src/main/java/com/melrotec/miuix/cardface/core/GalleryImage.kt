/*
 * Wraps one gallery file; displayName drops only a trailing ".png".
 */
package com.melrotec.miuix.cardface.core

import java.io.File

/** 图库里的一张图片。 */
data class GalleryImage(val file: File) {
    val name: String get() = file.name
    val displayName: String get() = file.name.removeSuffix(".png")
}
