/*
 * Resizes packed ARGB PixelImage pixels with Lanczos-3, bilinear, nearest-neighbour or
 * area-averaging filters, each mapping output pixel centres onto source coordinates. lanczos3
 * first shrinks with boxAverage when both axes drop at least fourfold, then lanczosCore builds
 * per-axis tap tables and runs a horizontal pass into a float band buffer followed by a vertical
 * pass. Images whose opaque flag is false are filtered with premultiplied alpha and
 * un-premultiplied in packPremultiplied, while opaque ones get alpha 0xFF from packOpaque. With
 * linearLight, channels go through Srgb tables before summing and are re-encoded at packing;
 * bilinear and nearest never do this.
 */
package com.melrotec.miuix.cardface.imaging

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

object Resampler {

    @JvmOverloads
    fun lanczos3(src: PixelImage, dstW: Int, dstH: Int, linearLight: Boolean = true): PixelImage {
        require(dstW > 0 && dstH > 0) { "目标尺寸必须为正：${dstW}x$dstH" }
        if (dstW == src.width && dstH == src.height) return src.copy()
        // The pre-shrink factor is the smaller per-axis ratio against twice the target, so it
        // exceeds 1 only when both axes shrink at least fourfold. For 1000x800 to 100x100 it is
        // min(5,4)=4, so the image is boxed to 250x200 (an exact divisor, so integerBox runs) and
        // Lanczos finishes to 100x100. For 300x300 to 100x100 it is 1, and the image goes straight
        // to Lanczos.
        val boxFactor = maxOf(1, minOf(src.width / (2 * dstW), src.height / (2 * dstH)))
        val afterArea = if (boxFactor > 1) {
            // maxOf keeps the intermediate no smaller than the target in each axis.
            boxAverage(src, maxOf(dstW, src.width / boxFactor), maxOf(dstH, src.height / boxFactor), linearLight)
        } else {
            src
        }
        return lanczosCore(afterArea, dstW, dstH, linearLight)
    }

    fun bilinear(src: PixelImage, dstW: Int, dstH: Int): PixelImage {
        require(dstW > 0 && dstH > 0) { "目标尺寸必须为正：${dstW}x$dstH" }
        if (dstW == src.width && dstH == src.height) return src.copy()
        val sw = src.width
        val sh = src.height
        val opaque = src.opaque
        val sx = sw.toDouble() / dstW
        val sy = sh.toDouble() / dstH
        val sv = src.pixels
        val out = IntArray(dstW * dstH)
        var oi = 0
        for (dy in 0 until dstH) {
            // Pixel-centre mapping: for 4 rows down to 2, sy is 2 and dy=0 gives fy=0.5, which
            // blends rows 0 and 1 equally. The clamp holds edge outputs on the first or last
            // source row.
            val fy = ((dy + 0.5) * sy - 0.5).coerceIn(0.0, (sh - 1).toDouble())
            val y0 = fy.toInt().coerceIn(0, sh - 1)
            // On the last source row y1 equals y0, so both vertical weights land on that row and
            // no read goes past the image.
            val y1 = (y0 + 1).coerceAtMost(sh - 1)
            val wy = (fy - y0).toFloat()
            for (dx in 0 until dstW) {
                val fx = ((dx + 0.5) * sx - 0.5).coerceIn(0.0, (sw - 1).toDouble())
                val x0 = fx.toInt().coerceIn(0, sw - 1)
                val x1 = (x0 + 1).coerceAtMost(sw - 1)
                val wx = (fx - x0).toFloat()
                val c00 = sv[y0 * sw + x0]; val c10 = sv[y0 * sw + x1]
                val c01 = sv[y1 * sw + x0]; val c11 = sv[y1 * sw + x1]
                val w00 = (1f - wx) * (1f - wy); val w10 = wx * (1f - wy)
                val w01 = (1f - wx) * wy; val w11 = wx * wy
                // Opaque sources ignore the alpha byte, and packOpaque writes 0xFF.
                if (opaque) {
                    out[oi++] = packOpaque(
                        (((c00 ushr 16) and 0xFF) * w00 + ((c10 ushr 16) and 0xFF) * w10 + ((c01 ushr 16) and 0xFF) * w01 + ((c11 ushr 16) and 0xFF) * w11) * INV255,
                        (((c00 ushr 8) and 0xFF) * w00 + ((c10 ushr 8) and 0xFF) * w10 + ((c01 ushr 8) and 0xFF) * w01 + ((c11 ushr 8) and 0xFF) * w11) * INV255,
                        ((c00 and 0xFF) * w00 + (c10 and 0xFF) * w10 + (c01 and 0xFF) * w01 + (c11 and 0xFF) * w11) * INV255,
                        false,
                    )
                } else {
                    // Colours are weighted by their own alpha, and the summed alpha is passed
                    // along so that packPremultiplied divides it back out. Transparent neighbours
                    // therefore add no colour.
                    val a00 = ((c00 ushr 24) and 0xFF) * INV255
                    val a10 = ((c10 ushr 24) and 0xFF) * INV255
                    val a01 = ((c01 ushr 24) and 0xFF) * INV255
                    val a11 = ((c11 ushr 24) and 0xFF) * INV255
                    out[oi++] = packPremultiplied(
                        ((c00 ushr 16) and 0xFF) * INV255 * a00 * w00 + ((c10 ushr 16) and 0xFF) * INV255 * a10 * w10 +
                            ((c01 ushr 16) and 0xFF) * INV255 * a01 * w01 + ((c11 ushr 16) and 0xFF) * INV255 * a11 * w11,
                        ((c00 ushr 8) and 0xFF) * INV255 * a00 * w00 + ((c10 ushr 8) and 0xFF) * INV255 * a10 * w10 +
                            ((c01 ushr 8) and 0xFF) * INV255 * a01 * w01 + ((c11 ushr 8) and 0xFF) * INV255 * a11 * w11,
                        (c00 and 0xFF) * INV255 * a00 * w00 + (c10 and 0xFF) * INV255 * a10 * w10 +
                            (c01 and 0xFF) * INV255 * a01 * w01 + (c11 and 0xFF) * INV255 * a11 * w11,
                        a00 * w00 + a10 * w10 + a01 * w01 + a11 * w11,
                        false,
                    )
                }
            }
        }
        return PixelImage(dstW, dstH, out)
    }

    fun nearest(src: PixelImage, dstW: Int, dstH: Int): PixelImage {
        require(dstW > 0 && dstH > 0) { "目标尺寸必须为正：${dstW}x$dstH" }
        if (dstW == src.width && dstH == src.height) return src.copy()
        val sv = src.pixels
        val sw = src.width
        val sh = src.height
        val sx = sw.toDouble() / dstW
        val sy = sh.toDouble() / dstH
        val out = IntArray(dstW * dstH)
        var oi = 0
        for (dy in 0 until dstH) {
            // Truncating the mapped centre picks the source pixel that covers it: with sy=2.5,
            // dy=0 maps to 1.25 and reads row 1.
            val py = ((dy + 0.5) * sy).toInt().coerceIn(0, sh - 1)
            for (dx in 0 until dstW) {
                val px = ((dx + 0.5) * sx).toInt().coerceIn(0, sw - 1)
                out[oi++] = sv[py * sw + px]
            }
        }
        return PixelImage(dstW, dstH, out)
    }

    @JvmOverloads
    fun boxAverage(src: PixelImage, dstW: Int, dstH: Int, linearLight: Boolean = false): PixelImage {
        require(dstW > 0 && dstH > 0) { "目标尺寸必须为正：${dstW}x$dstH" }
        if (dstW == src.width && dstH == src.height) return src.copy()
        val sw = src.width
        val sh = src.height
        // When both sizes divide exactly, every output pixel is a whole fx by fy tile, so the
        // simpler integerBox path handles it.
        if (sw % dstW == 0 && sh % dstH == 0) {
            return integerBox(src, dstW, dstH, sw / dstW, sh / dstH, linearLight)
        }
        val opaque = src.opaque
        val sv = src.pixels
        val scaleX = sw.toDouble() / dstW
        val scaleY = sh.toDouble() / dstH
        val out = IntArray(dstW * dstH)
        var oi = 0
        for (y in 0 until dstH) {
            // Each output row covers the source span [y0, y1). For 5 rows down to 3, scaleY is
            // about 1.667, and y=1 spans 1.667 to 3.333, giving rows 1, 2 and 3 weights of 0.333,
            // 1 and 0.333.
            val y0 = y * scaleY
            val y1 = (y + 1) * scaleY
            val sy0 = floor(y0).toInt().coerceIn(0, sh - 1)
            // maxOf guarantees at least one source row even when rounding would leave the span
            // empty.
            val sy1 = maxOf(sy0 + 1, ceil(y1).toInt()).coerceAtMost(sh)
            for (x in 0 until dstW) {
                val x0 = x * scaleX
                val x1 = (x + 1) * scaleX
                val sx0 = floor(x0).toInt().coerceIn(0, sw - 1)
                val sx1 = maxOf(sx0 + 1, ceil(x1).toInt()).coerceAtMost(sw)
                var tw = 0.0; var tr = 0.0; var tg = 0.0; var tb = 0.0; var ta = 0.0
                for (sy in sy0 until sy1) {
                    // The weight is the overlap of source row sy with the span, and rows with zero
                    // or negative overlap are skipped.
                    val wy = minOf(y1, sy + 1.0) - maxOf(y0, sy.toDouble())
                    if (wy <= 0) continue
                    for (sx in sx0 until sx1) {
                        val wx = minOf(x1, sx + 1.0) - maxOf(x0, sx.toDouble())
                        if (wx <= 0) continue
                        val w = wx * wy
                        val c = sv[sy * sw + sx]
                        val a = if (opaque) 1f else ((c ushr 24) and 0xFF) * INV255
                        if (linearLight) {
                            tr += Srgb.decode((c ushr 16) and 0xFF) * a * w
                            tg += Srgb.decode((c ushr 8) and 0xFF) * a * w
                            tb += Srgb.decode(c and 0xFF) * a * w
                        } else {
                            tr += ((c ushr 16) and 0xFF) * INV255 * a * w
                            tg += ((c ushr 8) and 0xFF) * INV255 * a * w
                            tb += (c and 0xFF) * INV255 * a * w
                        }
                        if (!opaque) ta += a * w
                        tw += w
                    }
                }
                // Sums are normalised by the covered area tw. If nothing was covered, iw is 0 and
                // the pixel packs as opaque black or as fully transparent.
                val iw = if (tw > 0.0) 1.0 / tw else 0.0
                val pr = (tr * iw).toFloat(); val pg = (tg * iw).toFloat(); val pb = (tb * iw).toFloat()
                out[oi++] = if (opaque) packOpaque(pr, pg, pb, linearLight)
                else packPremultiplied(pr, pg, pb, (ta * iw).toFloat(), linearLight)
            }
        }
        return PixelImage(dstW, dstH, out)
    }

    /**
     * Requires sw == dstW*fx and sh == dstH*fy. Because every tile has exactly fx*fy pixels, one
     * multiply by mul replaces per-pixel area weights (1/16 for 4x4 tiles).
     */
    private fun integerBox(src: PixelImage, dstW: Int, dstH: Int, fx: Int, fy: Int, linearLight: Boolean): PixelImage {
        val sw = src.width; val sv = src.pixels; val opaque = src.opaque
        val out = IntArray(dstW * dstH)
        val mul = 1f / (fx * fy)
        var oi = 0
        for (y in 0 until dstH) {
            val sy0 = y * fy
            for (x in 0 until dstW) {
                val sx0 = x * fx
                var tr = 0f; var tg = 0f; var tb = 0f; var ta = 0f
                for (dy in 0 until fy) {
                    // Row-major index of the first pixel in this tile row; si then walks fx pixels
                    // across.
                    var si = (sy0 + dy) * sw + sx0
                    for (dx in 0 until fx) {
                        val c = sv[si++]
                        val a = if (opaque) 1f else ((c ushr 24) and 0xFF) * INV255
                        if (linearLight) {
                            tr += Srgb.decode((c ushr 16) and 0xFF) * a
                            tg += Srgb.decode((c ushr 8) and 0xFF) * a
                            tb += Srgb.decode(c and 0xFF) * a
                        } else {
                            tr += ((c ushr 16) and 0xFF) * INV255 * a
                            tg += ((c ushr 8) and 0xFF) * INV255 * a
                            tb += (c and 0xFF) * INV255 * a
                        }
                        if (!opaque) ta += a
                    }
                }
                out[oi++] = if (opaque) packOpaque(tr * mul, tg * mul, tb * mul, linearLight)
                else packPremultiplied(tr * mul, tg * mul, tb * mul, ta * mul, linearLight)
            }
        }
        return PixelImage(dstW, dstH, out)
    }

    private fun lanczosCore(src: PixelImage, dstW: Int, dstH: Int, linearLight: Boolean): PixelImage {
        val sw = src.width
        val sh = src.height
        // Floats per pixel in the working buffers: RGB for opaque images, premultiplied RGBA
        // otherwise.
        val ch = if (src.opaque) 3 else 4
        val xt = buildLanczosTaps(sw, dstW, sw.toDouble() / dstW)
        val yt = buildLanczosTaps(sh, dstH, sh.toDouble() / dstH)
        val out = IntArray(dstW * dstH)

        var b0 = 0; var b1 = 0
        // Output rows are processed in bands [b0, b1). Each band decodes and horizontally filters
        // every source row its vertical taps touch, then filters vertically from that buffer.
        // Source rows shared by neighbouring bands are decoded and filtered again in each band.
        while (b0 < dstH) {
            b1 = b0 + 1
            var first = yt[b0].start
            var last = yt[b0].end
            // Grow the band of output rows while the horizontal pass buffer stays within the limit
            while (b1 < dstH) {
                val f = minOf(first, yt[b1].start)
                val l = maxOf(last, yt[b1].end)
                // tmp holds dstW * rows * ch floats, and the band stops growing before that count
                // passes BAND_ELEMENTS. A band always keeps its first row, even if that row alone
                // exceeds the limit.
                if (dstW.toLong() * (l - f + 1) * ch > BAND_ELEMENTS) break
                first = f; last = l; b1++
            }
            val rows = last - first + 1
            val stride = dstW * ch
            // tmp is laid out by source row, then output column, then channel, so adding stride
            // moves down one source row at the same column.
            val tmp = FloatArray(dstW * rows * ch)
            val srcRow = FloatArray(sw * ch)
            for (r in 0 until rows) {
                decodeRow(src, (first + r) * sw, sw, ch, linearLight, srcRow)
                val ti = r * stride
                for (dx in 0 until dstW) {
                    val w = xt[dx]
                    var si = w.start * ch
                    var accR = 0f; var accG = 0f; var accB = 0f; var accA = 0f
                    for (wi in w.weights.indices) {
                        val k = w.weights[wi]
                        accR += srcRow[si] * k; accG += srcRow[si + 1] * k
                        accB += srcRow[si + 2] * k; if (ch == 4) accA += srcRow[si + 3] * k
                        si += ch
                    }
                    val t = ti + dx * ch
                    tmp[t] = accR; tmp[t + 1] = accG; tmp[t + 2] = accB
                    if (ch == 4) tmp[t + 3] = accA
                }
            }
            for (dy in b0 until b1) {
                val w = yt[dy]
                val taps = w.weights
                // Offset of this output row's first tap within the band's source rows.
                val s0 = w.start - first
                val base = dy * dstW
                for (dx in 0 until dstW) {
                    var ti = (s0 * dstW + dx) * ch
                    var fr = 0f; var fg = 0f; var fb = 0f; var fa = 0f
                    for (tapIndex in taps.indices) {
                        val kf = taps[tapIndex]
                        fr += tmp[ti] * kf; fg += tmp[ti + 1] * kf; fb += tmp[ti + 2] * kf
                        if (ch == 4) fa += tmp[ti + 3] * kf
                        ti += stride
                    }
                    out[base + dx] = if (ch == 3) packOpaque(fr, fg, fb, linearLight)
                    else packPremultiplied(fr, fg, fb, fa, linearLight)
                }
            }
            b0 = b1
        }
        return PixelImage(dstW, dstH, out)
    }

    /**
     * Writes sw pixels starting at srcOff as 0..1 floats, either sRGB-decoded or scaled. In
     * four-channel mode, colours are multiplied by alpha and alpha is stored as the fourth value.
     */
    private fun decodeRow(src: PixelImage, srcOff: Int, sw: Int, ch: Int, linearLight: Boolean, out: FloatArray) {
        val sv = src.pixels
        if (ch == 3) {
            var i = 0; var j = 0
            while (i < sw) {
                val c = sv[srcOff + i]
                if (linearLight) { out[j] = Srgb.decode((c ushr 16) and 0xFF); out[j + 1] = Srgb.decode((c ushr 8) and 0xFF); out[j + 2] = Srgb.decode(c and 0xFF) }
                else { out[j] = ((c ushr 16) and 0xFF) * INV255; out[j + 1] = ((c ushr 8) and 0xFF) * INV255; out[j + 2] = (c and 0xFF) * INV255 }
                i++; j += 3
            }
        } else {
            var i = 0; var j = 0
            while (i < sw) {
                val c = sv[srcOff + i]
                val a = ((c ushr 24) and 0xFF) * INV255
                if (linearLight) { out[j] = Srgb.decode((c ushr 16) and 0xFF) * a; out[j + 1] = Srgb.decode((c ushr 8) and 0xFF) * a; out[j + 2] = Srgb.decode(c and 0xFF) * a }
                else { out[j] = ((c ushr 16) and 0xFF) * INV255 * a; out[j + 1] = ((c ushr 8) and 0xFF) * INV255 * a; out[j + 2] = (c and 0xFF) * INV255 * a }
                out[j + 3] = a
                i++; j += 4
            }
        }
    }

    /**
     * Footprint for one output coordinate: start is the first source index and end is the last,
     * inclusive.
     */
    private class Taps(val start: Int, val weights: FloatArray) { val end: Int get() = start + weights.size - 1 }

    private fun buildLanczosTaps(srcLen: Int, dstLen: Int, invScale: Double): Array<Taps> {
        // When shrinking, invScale above 1 stretches the kernel to 3*scale source pixels on each
        // side; when enlarging, the radius stays 3.
        val scale = maxOf(1.0, invScale)
        val a = 3.0
        val radius = a * scale
        return Array(dstLen) { i ->
            val center = (i + 0.5) * invScale - 0.5
            // Example: srcLen 10 and dstLen 5 give invScale 2 and radius 6. For i=0 the centre is
            // 0.5, so the range -5..6 is clamped to 0..6, which is seven taps.
            var x0 = ceil(center - radius).toInt()
            var x1 = floor(center + radius).toInt()
            if (x0 < 0) x0 = 0
            if (x1 > srcLen - 1) x1 = srcLen - 1
            // If clamping leaves no samples, fall back to the nearest source pixel with weight 1.
            if (x1 < x0) return@Array Taps(
                center.roundToInt().coerceIn(0, srcLen - 1), floatArrayOf(1f)
            )
            val weights = FloatArray(x1 - x0 + 1)
            var sum = 0.0
            for (x in x0..x1) {
                val w = lanczos3Kernel((x - center) / scale)
                weights[x - x0] = w.toFloat(); sum += w
            }
            // A sum near zero takes the same single-tap fallback instead of dividing.
            if (abs(sum) < 1e-9) return@Array Taps(
                center.roundToInt().coerceIn(0, srcLen - 1), floatArrayOf(1f)
            )
            // Normalising makes the weights sum to 1, so a flat colour stays unchanged even where
            // the edge clamp cut off part of the kernel.
            val inv = (1.0 / sum).toFloat()
            for (k in weights.indices) weights[k] *= inv
            Taps(x0, weights)
        }
    }

    /**
     * Lanczos window with a=3, computed as 3·sin(πx)·sin(πx/3)/(πx)². It returns 1 near zero to
     * avoid 0/0, and 0 at or beyond distance 3.
     */
    private fun lanczos3Kernel(x: Double): Double {
        val ax = abs(x)
        return when {
            ax < 1e-9 -> 1.0
            ax >= 3.0 -> 0.0
            else -> {
                val px = PI * x
                3.0 * kotlin.math.sin(px) * kotlin.math.sin(px / 3.0) / (px * px)
            }
        }
    }

    /**
     * Converts a 0..1 channel to a byte: through the sRGB encoder in linear mode, or by scaling
     * and rounding otherwise. Both paths clamp values pushed out of range by negative lobes.
     */
    private fun encodeChannel(v: Float, linearLight: Boolean): Int =
        if (linearLight) Srgb.encode8(v) else clamp255(v * 255f)

    private fun packOpaque(r: Float, g: Float, b: Float, linearLight: Boolean): Int =
        (0xFF shl 24) or
            (encodeChannel(r, linearLight) shl 16) or
            (encodeChannel(g, linearLight) shl 8) or
            encodeChannel(b, linearLight)

    private fun packPremultiplied(r: Float, g: Float, b: Float, aRaw: Float, linearLight: Boolean): Int {
        // NaN alpha becomes 0, and ringing outside 0..1 is clamped. At or below 1e-5 the pixel
        // returns 0, with every channel zero, instead of dividing by a tiny alpha.
        val a = if (aRaw.isNaN()) 0f else aRaw.coerceIn(0f, 1f)
        if (a <= 1e-5f) return 0
        // Dividing by alpha un-premultiplies the colour before it is encoded.
        val inv = 1f / a
        val alpha = clamp255(a * 255f)
        return (alpha shl 24) or
            (encodeChannel(r * inv, linearLight) shl 16) or
            (encodeChannel(g * inv, linearLight) shl 8) or
            encodeChannel(b * inv, linearLight)
    }

    private fun clamp255(v: Float): Int {
        // Adding 0.5 and truncating rounds positive values to nearest (127.6 gives 128), and the
        // result is then clamped to 0..255.
        val i = (v + 0.5f).toInt()
        return if (i <= 0) 0 else if (i >= 255) 255 else i
    }

    private const val INV255 = 1f / 255f

    /**
     * Maximum number of floats in one band's tmp buffer, about 48 MB at four bytes each.
     */
    private const val BAND_ELEMENTS = 12 * 1024 * 1024
}
