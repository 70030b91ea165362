/*
 * Packs and unpacks 32-bit ARGB pixels. argb clamps each channel to 0-255 before shifting, and the
 * properties read each byte back unsigned.
 */
package com.melrotec.miuix.cardface.imaging

/** 把 0-255 通道值组合成 32 位 ARGB 整数。 */
fun argb(a: Int, r: Int, g: Int, b: Int): Int =
    (a.coerceIn(0, 255) shl 24) or (r.coerceIn(0, 255) shl 16) or
        (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

val Int.alpha8: Int get() = (this ushr 24) and 0xFF
val Int.red8: Int get() = (this ushr 16) and 0xFF
val Int.green8: Int get() = (this ushr 8) and 0xFF
val Int.blue8: Int get() = this and 0xFF
