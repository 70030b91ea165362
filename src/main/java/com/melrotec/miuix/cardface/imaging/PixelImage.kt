/*
 * Holds a width×height bitmap as one row-major array of ARGB ints, checked at construction to have
 * positive size and matching length. The size is fixed, but the array stays writable through set.
 * copy and subImage return images with new arrays. equals and hashCode compare array contents
 * rather than array identity, so two images with the same size and pixels are equal.
 */
package com.melrotec.miuix.cardface.imaging

/**
 * 最小位图：ARGB 整数像素缓冲。
 * 索引为 `y * width + x`；格式与 [java.awt.image.BufferedImage.getRGB] 一致（`TYPE_INT_ARGB`）。
 */
data class PixelImage(
    val width: Int,
    val height: Int,
    val pixels: IntArray, // size == width * height, ARGB 编码的 Int 像素
) {
    init {
        require(width > 0 && height > 0) { "尺寸必须为正：${width}x$height" }
        require(pixels.size == width * height) {
            "pixels.size=${pixels.size} 与 ${width}x$height 不匹配"
        }
    }

    /**
     * Computed once on first access and then cached. It is true only when every pixel's alpha is
     * 255.
     */
    val opaque: Boolean by lazy { pixels.all { it ushr 24 == 255 } }

    operator fun get(x: Int, y: Int): Int = pixels[y * width + x]

    operator fun set(x: Int, y: Int, argb: Int) {
        pixels[y * width + x] = argb
    }

    fun copy() = PixelImage(width, height, pixels.copyOf(pixels.size))

    /** 直接 arraycopy 按行拷贝子矩形，避免逐像素 get/set。 */
    fun subImage(x0: Int, y0: Int, w: Int, h: Int): PixelImage {
        val cw = w.coerceAtLeast(1)
        val ch = h.coerceAtLeast(1)
        val ax0 = x0.coerceIn(0, width - 1)
        val ay0 = y0.coerceIn(0, height - 1)
        val ax1 = (ax0 + cw).coerceAtMost(width)
        val ay1 = (ay0 + ch).coerceAtMost(height)
        val out = IntArray((ax1 - ax0) * (ay1 - ay0))
        var dst = 0
        val rowLen = ax1 - ax0
        for (y in ay0 until ay1) {
            System.arraycopy(pixels, y * width + ax0, out, dst, rowLen)
            dst += rowLen
        }
        return PixelImage(rowLen, ay1 - ay0, out)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PixelImage) return false
        return width == other.width && height == other.height && pixels.contentEquals(other.pixels)
    }

    override fun hashCode(): Int {
        // Combines size and content hash, matching equals.
        var result = width * 31 + height
        result = 31 * result + pixels.contentHashCode()
        return result
    }

    override fun toString(): String = "PixelImage(${width}x$height)"

    companion object {
        const val ARGB_OPAQUE_BLACK = (0xFF shl 24) // = 0xFF000000.toInt()

        fun filled(width: Int, height: Int, argb: Int) =
            PixelImage(width, height, IntArray(width * height) { argb })

        /**
         * Every pixel is 0xFF000000, fully opaque black.
         */
        fun opaque(width: Int, height: Int) = filled(width, height, ARGB_OPAQUE_BLACK)
    }
}
