/*
 * Turns images into card bitmaps. A Uri or file path is decoded to ARGB_8888, downsampled by a
 * power of two and corrected for EXIF orientation. buildCard then crops, upscales through
 * SuperResolution only when the crop is smaller than the target, resamples once with Lanczos3, and
 * optionally rounds the corners and overlays a logo. Between stages, images travel as PixelImage
 * values made by the two extension functions at the end, so ImageMath and Resampler work on packed
 * ARGB int arrays. Box-averaged thumbnails and PNG saving reuse the same conversions.
 */
package com.melrotec.miuix.cardface.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.melrotec.miuix.cardface.imaging.ImageMath
import com.melrotec.miuix.cardface.imaging.PixelImage
import com.melrotec.miuix.cardface.imaging.Resampler
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Android 壳侧 · 位图管线。
 *
 * 核心导出 [buildCard]：**按目标卡面尺寸一次完成「裁剪 → 必要时超分 → 最终重采样 → 圆角 → logo」的全链路**，
 * 单次重采样即最终尺寸，避免「先快速缩小出预览、再放大」造成的锯齿。
 *
 * - 解码：Uri / 文件路径 → [Bitmap]，含 inSampleSize 下采样与 EXIF 旋转。
 * - 内部统一用 [PixelImage] 中转，与引擎 [Resampler] 同格式。
 */
object BitmapPipeline {

    /** 解码下采样安全上限：让解码出来的长边不超过此值，避免 OOM。 */
    private const val DEFAULT_MAX_DIM = 4096

    /**
     * 最小解码长边。inSampleSize 取 2 的幂，优先保证解码后长边不低于此值，
     * 给后续 Lanczos3 重采样留出细节；之后仍受 maxDim 约束。
     */
    private const val MIN_DECODE_LONG_SIDE = 1920

    /**
     * 由 Uri 解码为 [Bitmap]（含 inSampleSize 下采样 + EXIF 旋转）。
     * 失败返回 null。`maxDim` 限制解码后长边，避免巨图 OOM。
     */
    fun decode(context: Context, uri: Uri, maxDim: Int = DEFAULT_MAX_DIM): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The Uri is opened twice because the bounds pass uses up its stream. It is opened a third
        // time for EXIF.
        try {
            // 仅读尺寸；流打不开时 bounds 保持为 0，由下面的检查返回 null。
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (_: Exception) {
            return null
        }
        // Non-positive bounds cover unreadable or non-image content, and also a stream that could
        // not be opened.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val sample = inSampleSizeFor(bounds.outWidth, bounds.outHeight, maxDim)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var decoded: Bitmap
        try {
            // A null stream or a null decode result both make the elvis return null.
            decoded = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            } ?: return null
        } catch (_: Exception) {
            return null
        }
        // Orientation is applied after downsampling, so the rotation works on the smaller bitmap.
        val exif = exifOrientation(context, uri)
        if (exif != ExifInterface.ORIENTATION_NORMAL && exif != ExifInterface.ORIENTATION_UNDEFINED) {
            decoded = applyExifOrientation(decoded, exif)
        }
        return decoded
    }

    /**
     * 由文件路径解码为 [Bitmap]（inSampleSize 下采样 + EXIF 旋转）。
     * 与 [decode] 同责，只是入口换成路径。失败返回 null。
     */
    fun decodeFile(path: String, maxDim: Int = DEFAULT_MAX_DIM): Bitmap? {
        // 第一次 decode 仅读尺寸，第二次才真正解码。
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeFile(path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val sample = inSampleSizeFor(bounds.outWidth, bounds.outHeight, maxDim)
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            var decoded = BitmapFactory.decodeFile(path, opts) ?: return null
            val exif = try {
                // An unreadable EXIF block falls back to normal orientation instead of failing the
                // whole decode.
                ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } catch (_: Exception) {
                ExifInterface.ORIENTATION_NORMAL
            }
            if (exif != ExifInterface.ORIENTATION_NORMAL && exif != ExifInterface.ORIENTATION_UNDEFINED) {
                decoded = applyExifOrientation(decoded, exif)
            }
            decoded
        } catch (_: Exception) { null }
    }

    /**
     * 2 的幂采样率（纯函数）：先取让长边仍不低于 [MIN_DECODE_LONG_SIDE] 的最大值，
     * 再加倍直到长边不超过 [maxDim]。
     */
    fun inSampleSizeFor(width: Int, height: Int, maxDim: Int = DEFAULT_MAX_DIM): Int {
        // For 6000x4000 with maxDim 4096: the first loop stops at sample 2, since 6000/4 = 1500 <
        // 1920. The second loop keeps 2, since 3000 ≤ 4096. With maxDim 1000 it doubles to 8,
        // because 6000/8 = 750. Images whose long side is under 3840 keep sample 1. Integer
        // division is used throughout.
        val cap = maxOf(1, maxDim)
        val longSide = maxOf(width, height)
        var sample = 1
        // 先在保留最小解码长边的前提下尽量下采样。
        while (longSide / (sample * 2) >= MIN_DECODE_LONG_SIDE) sample *= 2
        // 再确保不超过上限。
        while (longSide / sample > cap) sample *= 2
        return sample
    }

    /**
     * A null stream or any exception counts as normal orientation, so a missing EXIF block leaves
     * the bitmap untouched.
     */
    private fun exifOrientation(context: Context, uri: Uri): Int = try {
        context.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } ?: ExifInterface.ORIENTATION_NORMAL
    } catch (e: Exception) {
        ExifInterface.ORIENTATION_NORMAL
    }

    /** 按 EXIF 方向旋转/镜像（旋转类用 createBitmap 矩阵；翻转类用负缩放）。失败回退原图。 */
    private fun applyExifOrientation(src: Bitmap, orientation: Int): Bitmap {
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
            // -90 degrees gives the same result as a 270-degree clockwise rotation.
            ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
            // postScale runs after the rotation, so transpose is a 90-degree turn followed by a
            // horizontal mirror. Transverse is the same with -90 degrees.
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.setRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.setRotate(-90f); m.postScale(-1f, 1f) }
            else -> return src
        }
        return try {
            // Filtering is on, so a rotated bitmap is resampled bilinearly where needed.
            val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
            // The input is recycled only when a different bitmap came back, so the returned bitmap
            // is never a recycled one. Callers must not reuse src afterwards.
            if (out != src) src.recycle()
            out
        } catch (e: Exception) {
            src   // 矩阵变换失败，回退未旋转的原图，不崩溃
        }
    }

    /** 一次出最终尺寸的卡面选项（Android 侧传 px 化）。 */
    data class Options(
        val targetW: Int = 960,
        val targetH: Int = 606,
        val roundRadiusPx: Float = 40f,
        val linearLight: Boolean = true,
        /** 叠加在卡面上的 logo 资源名（相对 assets/card_logo，可省略 card_logo/ 前缀与 .png 后缀）。
         *  null / 空白 = 无 logo（不叠绘，回落到仅圆角的卡面）。 */
        val logoAsset: String? = null,
    )

    /**
     * 把源图一次按 [Options] 出**最终卡面位图**。
     *
     * @param crop 用户在源图上选定的裁剪框（src 像素坐标）；null = 按目标比例居中裁。
     */
    fun buildCard(
        context: Context,
        src: Bitmap,
        crop: RectF? = null,
        opts: Options = Options(),
    ): Bitmap {
        /**
         * Sizes that are zero or negative throw IllegalArgumentException before any pixel work
         * starts.
         */
        require(opts.targetW > 0 && opts.targetH > 0) { "目标尺寸必须为正" }
        val srcImg = src.toPixelImage()

        /**
         * A crop narrower or shorter than 1 px falls back to the centred crop. floor/ceil widen
         * fractional edges outward, so left 10.4 and right 200.2 become 10 and 201.
         */
        val cropped = if (crop != null && crop.width() >= 1f && crop.height() >= 1f) {
            ImageMath.cropRect(
                srcImg,
                left = floor(crop.left).toInt(),
                top = floor(crop.top).toInt(),
                right = ceil(crop.right).toInt(),
                bottom = ceil(crop.bottom).toInt(),
            )
        } else {
            // This is a centre crop at the target aspect ratio with no zoom.
            ImageMath.cropAspect(srcImg, opts.targetW, opts.targetH, centerX = 0.5f, centerY = 0.5f, zoom = 1f)
        }

        // 裁剪后宽或高仍小于目标尺寸时，走超分预放大。
        val prescaled = if (cropped.width < opts.targetW || cropped.height < opts.targetH) {
            // When SuperResolution returns null, the plain crop goes on unchanged, and Lanczos3
            // alone then enlarges it.
            val up = SuperResolution.upscaleIfNeeded(context, cropped.toBitmap(), opts.targetW, opts.targetH)
            if (up != null) up.toPixelImage() else cropped
        } else {
            cropped
        }

        // 最终唯一一次重采样直达目标尺寸；圆角抠图；可选叠加 logo。
        val resampled = Resampler.lanczos3(prescaled, opts.targetW, opts.targetH, opts.linearLight)
        /**
         * A radius of 0 or less skips corner masking entirely.
         */
        val rounded = if (opts.roundRadiusPx > 0f) ImageMath.roundCorners(resampled, opts.roundRadiusPx) else resampled
        /**
         * The logo is composited after rounding, on top of the already masked card.
         */
        val watermarked = if (!opts.logoAsset.isNullOrBlank()) compositeLogo(context, rounded, opts.logoAsset, opts) else rounded
        return watermarked.toBitmap()
    }

    /** 把 assets/card_logo 下的 [asset] 缩放到卡面尺寸后从左上角叠绘到卡面上。失败原样返回。 */
    private fun compositeLogo(
        context: Context,
        card: PixelImage,
        asset: String,
        opts: Options,
    ): PixelImage {
        return try {
            val path = normalizeLogoAsset(asset)
            // A stream that decodes to null leaves the card unchanged, without throwing.
            val logoBm = context.assets.open(path).use { BitmapFactory.decodeStream(it) } ?: return card
            val logoImg = logoBm.toPixelImage()
            // The logo bitmap is recycled as soon as its pixels are copied into logoImg.
            logoBm.recycle()
            val scaled = if (logoImg.width != opts.targetW || logoImg.height != opts.targetH) {
                // The logo is stretched to the full card size and resampled without linear light.
                // Logo assets therefore act as whole-card overlays drawn from the origin.
                Resampler.lanczos3(logoImg, opts.targetW, opts.targetH, false)
            } else {
                logoImg
            }
            ImageMath.compositeOver(card, scaled, 0, 0)
        } catch (e: Exception) {
            // Any failure here, including a missing asset file, leaves the card without a logo.
            card   // logo 缺失/解码失败 → 不加 logo，返回原卡面
        }
    }

    /** 把存储的 logo 名规范为 assets 内的相对路径 "card_logo/<name>.png"。接受：裸名、带前缀、带 .png 后缀。 */
    private fun normalizeLogoAsset(name: String): String {
        var s = name.trim()
        // "visa" becomes "card_logo/visa.png", and "card_logo/visa.PNG" stays as is. The prefix
        // check is case-sensitive, while the suffix check ignores case.
        if (!s.startsWith("card_logo/")) s = "card_logo/$s"
        if (!s.endsWith(".png", ignoreCase = true)) s += ".png"
        return s
    }

    /**
     * 由源图直接 Box 平均缩出一份缩略图（≤ [maxDim] 长边）。
     * 源图本身不超过 [maxDim] 时返回其 ARGB_8888 副本。
     */
    fun thumbnail(src: Bitmap, maxDim: Int = 480, linearLight: Boolean = true): Bitmap {
        val longSide = maxOf(src.width, src.height)
        // Even without scaling, a new bitmap is returned, so the caller owns it apart from src.
        if (longSide <= maxDim) return src.copy(Bitmap.Config.ARGB_8888, false)
        val scale = maxDim.toDouble() / longSide
        // For 4000x3000 with maxDim 480: scale is 0.12, giving 480x360. The clamp to 1 keeps very
        // thin images from rounding to zero.
        val tw = maxOf(1, (src.width * scale).roundToInt())
        val th = maxOf(1, (src.height * scale).roundToInt())
        val img = src.toPixelImage()
        return Resampler.boxAverage(img, tw, th, linearLight).toBitmap()
    }

    /** 由 Uri 解码后用 Box 平均缩出缩略图。失败返回 null。 */
    fun thumbnail(context: Context, uri: Uri, maxDim: Int = 480, linearLight: Boolean = true): Bitmap? {
        // 解码上限取 max(maxDim, MIN_DECODE_LONG_SIDE)，给缩略图留出足够分辨率。
        val decoded = decode(context, uri, maxOf(maxDim, MIN_DECODE_LONG_SIDE)) ?: return null
        // The decoded bitmap is only an intermediate here. It is recycled once the thumbnail
        // exists.
        val out = thumbnail(decoded, maxDim, linearLight)
        if (out != decoded) decoded.recycle()
        return out
    }

    /** 把位图以 PNG 无损写到指定文件，必要时创建父目录。 */
    @Throws(FileNotFoundException::class)
    fun savePng(bitmap: Bitmap, file: File) {
        // The result of mkdirs is ignored. If the directory cannot be made, outputStream throws
        // FileNotFoundException.
        file.absoluteFile.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument has no effect. A false result from compress
        // becomes an IllegalStateException.
        file.outputStream().use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "PNG 编码失败：$file" }
        }
    }
}

/**
 * Copies every pixel into a row-major array with stride equal to width, in the packed ARGB format
 * that PixelImage uses.
 */
fun Bitmap.toPixelImage(): PixelImage {
    val argb = IntArray(width * height)
    getPixels(argb, 0, width, 0, 0, width, height)
    return PixelImage(width, height, argb)
}

/**
 * Builds an immutable ARGB_8888 bitmap from the pixel array, with stride equal to width.
 */
fun PixelImage.toBitmap(): Bitmap =
    Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
