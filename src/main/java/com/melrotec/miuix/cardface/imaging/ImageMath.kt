/*
 * Implements the card-face pixel operators on PixelImage: aspect and rectangle cropping,
 * anti-aliased corner rounding, src-over compositing, and PNG decoding and encoding through
 * ImageIO. None of the operators writes into its input. The crops go through subImage, which fills
 * a new array. roundCorners and compositeOver first copy the source or base, then edit that copy's
 * pixels in place. roundCorners calls roundCornersCoverage once for each corner a border pixel
 * lies near. loadPng turns any decoded image into TYPE_INT_ARGB pixels, and savePng writes the
 * pixel array back through a TYPE_INT_ARGB BufferedImage.
 */
package com.melrotec.miuix.cardface.imaging

import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 卡面图像底层算子：裁剪、圆角、alpha 合成、编解码。
 * 圆角抗锯齿用 4×4 子采样（不依赖 AWT 的 Graphics2D RenderingHints）。
 */
object ImageMath {
    /**
     * 等比中心裁剪到 [[ax]:[ay]]，再叠加缩放。[zoom] 1 = 刚好铺满最大内接区，
     * 更大的值把裁剪区缩小到 1/zoom；NaN 或非正数按 1 处理。
     * [centerX]/[centerY] 0-1 为参考点在源图中的比例位置。
     */
    fun cropAspect(
        src: PixelImage,
        ax: Int,
        ay: Int,
        centerX: Float = 0.5f,
        centerY: Float = 0.5f,
        zoom: Float = 1f,
    ): PixelImage {
        // A zero or negative ratio term throws IllegalArgumentException before any division.
        require(ax > 0 && ay > 0) { "宽高比必须为正：$ax:$ay" }
        val target = ax.toDouble() / ay
        val srcAr = src.width.toDouble() / src.height
        // This picks the largest region of the target ratio that fits the source. For example, a
        // 400×300 source with 1:1 has srcAr 1.33 > 1, so the region is 300×300 and only the width
        // is trimmed.
        val (bestW, bestH) = if (srcAr > target) {
            Pair(max(1, (src.height * target).roundToInt()), src.height)
        } else {
            Pair(src.width, max(1, (src.width / target).roundToInt()))
        }
        // With zoom 2, the 300×300 region becomes a 150×150 crop. Zoom below 1 would enlarge the
        // crop, so the size is clamped back to the source size.
        val z = zoom.takeUnless { it.isNaN() || it <= 0f } ?: 1f
        val cropW = (bestW / z).roundToInt().coerceIn(1, src.width)
        val cropH = (bestH / z).roundToInt().coerceIn(1, src.height)

        // 参考点在源图中的像素位置
        val centerXPx = centerX.coerceIn(0f, 1f) * src.width
        val centerYPx = centerY.coerceIn(0f, 1f) * src.height
        // The crop is centred on the reference point and then pushed back inside the source. With
        // centerX 0.5 on width 400 and cropW 150, left = 200 − 75 = 125. With centerX 1, the clamp
        // limits left to 250.
        val left = (centerXPx - cropW / 2.0).roundToInt().coerceIn(0, src.width - cropW)
        val top = (centerYPx - cropH / 2.0).roundToInt().coerceIn(0, src.height - cropH)
        return src.subImage(left, top, cropW, cropH)
    }

    /** 按矩形边界裁剪，边界先收进源图范围，结果至少 1×1。 */
    fun cropRect(src: PixelImage, left: Int, top: Int, right: Int, bottom: Int): PixelImage {
        // x0 is at most width−1, so the lower bound x0+1 never exceeds width and the range stays
        // valid. If right ≤ left, the result is one pixel wide.
        val x0 = left.coerceIn(0, src.width - 1)
        val y0 = top.coerceIn(0, src.height - 1)
        val x1 = right.coerceIn(x0 + 1, src.width)
        val y1 = bottom.coerceIn(y0 + 1, src.height)
        return src.subImage(x0, y0, x1 - x0, y1 - y0)
    }

    /**
     * 四角圆角。[radiusPx] 为圆角半径（像素），最多取短边的一半。
     * 0 或负数直接返回原图拷贝。
     */
    fun roundCorners(src: PixelImage, radiusPx: Float): PixelImage {
        if (radiusPx <= 0f) return src.copy()
        val w = src.width
        val h = src.height
        // The radius is capped at half the shorter side. A 100×40 image with radius 30 uses r =
        // 20.
        val r = radiusPx.coerceAtMost(min(w, h) / 2f)
        if (r <= 0.5f) return src.copy()

        val out = src.copy()
        val px = out.pixels
        val rr = r.toDouble() * r.toDouble()
        // Only pixels within ceilR of an edge can be cut, so other rows and columns are skipped.
        // For r = 20, ceilR = 21.
        val ceilR = ceil(r.toDouble()).toInt() + 1

        for (y in 0 until h) {
            val top = y < ceilR
            val bottom = y >= h - ceilR
            if (!top && !bottom) continue
            for (x in 0 until w) {
                val left = x < ceilR
                val right = x >= w - ceilR
                if (!left && !right) continue

                // 4×4 子采样算覆盖率（0..16），而非 0/1，抗锯齿关键；多个角重叠时取最小值。
                var coverage = if (top && left) {
                    min(16, roundCornersCoverage(COVERAGE_SAMPLES, rr, r.toDouble(), r.toDouble(), x, y, -1, -1))
                } else {
                    16
                }
                if (top && right) {
                    coverage = min(coverage, roundCornersCoverage(COVERAGE_SAMPLES, rr, (w - r).toDouble(), r.toDouble(), x, y, 1, -1))
                }
                if (bottom && left) {
                    coverage = min(coverage, roundCornersCoverage(COVERAGE_SAMPLES, rr, r.toDouble(), (h - r).toDouble(), x, y, -1, 1))
                }
                if (bottom && right) {
                    coverage = min(coverage, roundCornersCoverage(COVERAGE_SAMPLES, rr, (w - r).toDouble(), (h - r).toDouble(), x, y, 1, 1))
                }
                // A coverage of 16 means all samples fall inside the shape, so the pixel is left
                // unchanged.
                if (coverage >= 16) continue
                val i = y * w + x
                val argb = px[i]
                val a = (argb ushr 24) and 0xFF
                if (a == 0) continue
                // Only alpha is scaled, with rounding, and RGB is kept. With a = 255 and coverage
                // 8, newA = (2040 + 8) / 16 = 128.
                val newA = (a * coverage + 8) / 16
                px[i] = (newA shl 24) or (argb and 0x00FFFFFF)
            }
        }
        return out
    }

    private const val COVERAGE_SAMPLES = 4

    /**
     * Returns how many of the samples×samples sub-pixel points of pixel (px, py) count as inside,
     * from 0 to samples².
     */
    private fun roundCornersCoverage(
        samples: Int,
        radiusSq: Double,
        cx: Double,
        cy: Double,
        px: Int,
        py: Int,
        outX: Int,
        outY: Int,
    ): Int {
        // Samples sit at cell centres, at offsets 0.125, 0.375, 0.625 and 0.875 for 4 samples. The
        // count is of samples within the radius of (cx, cy), or on the inner side of it in either
        // axis; only the corner's own quadrant, the (outX, outY) side of the centre, is cut.
        val step = 1.0 / samples
        var inside = 0
        for (sy in 0 until samples) {
            val dy = py + (sy + 0.5) * step - cy
            for (sx in 0 until samples) {
                val dx = px + (sx + 0.5) * step - cx
                // For the top-left corner with r = 20, every sample of pixel (0,0) lies about 28
                // from the centre (20,20), which exceeds 20. The count is therefore 0, and the
                // pixel becomes fully transparent.
                if (dx * outX <= 0 || dy * outY <= 0 || dx * dx + dy * dy <= radiusSq) inside++
            }
        }
        return inside
    }

    /**
     * @param base 底图（底部）
     * @param overlay 前景图（顶部）
     * @param dx/@param dy 前景在底图上的偏移量
     */
    fun compositeOver(base: PixelImage, overlay: PixelImage, dx: Int = 0, dy: Int = 0): PixelImage {
        // The output keeps the base's size. Overlay pixels that land outside it after the (dx, dy)
        // shift are dropped.
        val out = base.copy()
        val w = out.width
        val h = out.height
        val pxBase = out.pixels
        val pxFg = overlay.pixels
        for (fy in 0 until overlay.height) {
            val ty = fy + dy
            if (ty < 0 || ty >= h) continue
            val fgRow = fy * overlay.width
            for (fx in 0 until overlay.width) {
                val fgArgb = pxFg[fgRow + fx]
                val fgA = (fgArgb ushr 24) and 0xFF
                // Fully transparent foreground pixels leave the base untouched. Fully opaque ones
                // replace it outright below.
                if (fgA == 0) continue
                val tx = fx + dx
                if (tx < 0 || tx >= w) continue
                val i = ty * w + tx
                if (fgA == 255) {
                    pxBase[i] = fgArgb
                    continue
                }
                // 标准 src-over：out = fg.a + base.a*(1-fg.a)
                val fa = fgA / 255f
                val baseArgb = pxBase[i]
                val fb = ((baseArgb ushr 24) and 0xFF) / 255f
                val outA = fa + fb * (1f - fa)
                val invA = if (outA <= 0f) 0f else 1f / outA
                val r = ((((fgArgb ushr 16) and 0xFF) * fa) + (((baseArgb ushr 16) and 0xFF) * fb * (1f - fa))) * invA
                val g = ((((fgArgb ushr 8) and 0xFF) * fa) + (((baseArgb ushr 8) and 0xFF) * fb * (1f - fa))) * invA
                val b = (((fgArgb and 0xFF) * fa) + ((baseArgb and 0xFF) * fb * (1f - fa))) * invA
                // argb clamps each rounded channel into 0-255.
                pxBase[i] = argb((outA * 255f).roundToInt(), r.roundToInt(), g.roundToInt(), b.roundToInt())
            }
        }
        return out
    }

    @Throws(IOException::class)
    fun loadPng(path: String): PixelImage = loadPng(File(path))

    @Throws(IOException::class)
    fun loadPng(file: File): PixelImage {
        // A missing path, or a file no ImageIO reader can decode, throws IllegalArgumentException
        // rather than IOException.
        require(file.isFile) { "文件不存在：$file" }
        val buffered = ImageIO.read(file) ?: throw IllegalArgumentException("无法解码图片：$file")
        return fromBufferedImage(buffered)
    }

    @Throws(IOException::class)
    fun savePng(img: PixelImage, path: String) = savePng(img, File(path))

    @Throws(IOException::class)
    fun savePng(img: PixelImage, file: File) {
        // Missing parent directories are created before writing.
        file.absoluteFile.parentFile?.mkdirs()
        val buffered = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_ARGB)
        buffered.setRGB(0, 0, img.width, img.height, img.pixels, 0, img.width)
        // ImageIO.write returns false when no PNG writer is found, which check turns into
        // IllegalStateException.
        check(ImageIO.write(buffered, "png", file)) { "没有可用的 PNG 编码器：$file" }
    }

    private fun fromBufferedImage(img: BufferedImage): PixelImage {
        val w = img.width
        val h = img.height
        // 源若非 ARGB 则先画到 ARGB 再读取像素。
        val pixels = if (img.type == BufferedImage.TYPE_INT_ARGB) {
            img.getRGB(0, 0, w, h, null, 0, w)
        } else {
            val argbImage = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            val g = argbImage.createGraphics()
            g.drawImage(img, 0, 0, null)
            g.dispose()
            argbImage.getRGB(0, 0, w, h, null, 0, w)
        }
        return PixelImage(w, h, pixels)
    }
}
