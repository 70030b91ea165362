/*
 * Renders a share poster for a card-face image onto a fixed-size bitmap, then writes it either to
 * the app cache or to the shared Pictures collection. create decodes the image at reduced size and
 * paints, in order, a background, a header, one of six layouts picked by orientation and style,
 * and a footer. One Paint is shared across these steps, and each step sets the typeface, size,
 * color and alignment it needs before drawing. The helper functions all draw onto the same Canvas,
 * and the returned bitmap belongs to the caller, who can pass it to save or saveToGallery.
 */
package com.melrotec.miuix.cardface.core

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.provider.MediaStore
import com.melrotec.miuix.cardface.imaging.Resampler
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

object CardPoster {

    /** 海报配色方案：名称 / 背景渐变起止色 / 标题色 / 副文色 / 强调色 */
    data class Palette(
        val label: String,
        val bgFrom: String,
        val bgTo: String,
        val text: String,
        val sub: String,
        val accent: String,
    )

    /**
     * Order matters here, because create treats index 3 as the dark scheme by comparing the raw
     * index against 3.
     */
    val palettes = listOf(
        Palette("雾蓝", "#F7FAFF", "#E7F0FF", "#0B1B33", "#64758C", "#3482FF"),
        Palette("暖沙", "#FFFBF5", "#F2E5D5", "#2B2118", "#7C6B5A", "#C98A4B"),
        Palette("樱粉", "#FFF6FA", "#FBE4EF", "#2A1220", "#876070", "#E84A8A"),
        Palette("墨黑", "#0A0D12", "#151B26", "#F5F7FA", "#9AA5B5", "#6B93FF"),
    )

    /**
     * label holds the display name for each layout. create handles every value in both
     * orientations.
     */
    enum class Style(val label: String) {
        CLASSIC("经典"),
        SPLIT("分栏"),
        MINIMAL("留白"),
    }

    /**
     * Throws IllegalStateException when the image cannot be decoded. The source bitmap is recycled
     * before returning, so only the output bitmap remains alive.
     */
    fun create(
        context: Context,
        image: File,
        name: String,
        style: Style = Style.CLASSIC,
        paletteIndex: Int = 0,
        portrait: Boolean = true,
    ): Bitmap {
        val source = decode(image) ?: error("图片读取失败")
        // An out-of-range index is clamped. For example, -2 selects palette 0 and 9 selects
        // palette 3.
        val palette = palettes[paletteIndex.coerceIn(palettes.indices)]
        // The two orientations swap the same pair of sizes, so every layout coordinate below is in
        // pixels of a 2160×2880 or 2880×2160 canvas.
        val width = if (portrait) 2160 else 2880
        val height = if (portrait) 2880 else 2160
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val accent = Color.parseColor(palette.accent)
        val textColor = Color.parseColor(palette.text)
        val subColor = Color.parseColor(palette.sub)
        val dark = paletteIndex == 3

        // ── 流动渐变背景 + 浮动色块
        drawFluidBackground(canvas, width, height, accent, palette, dark)

        // 顶栏文字
        val bold = Typeface.create("sans-serif", Typeface.BOLD)
        val regular = Typeface.create("sans-serif", Typeface.NORMAL)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = bold
        paint.textSize = 80f
        paint.color = textColor
        canvas.drawText("卡面工坊", 120f, 170f, paint)
        paint.typeface = regular
        paint.textSize = 36f
        paint.color = subColor
        canvas.drawText("CARD FACE STUDIO", 122f, 222f, paint)
        // Right alignment makes x the line's end, so the date ends 120 px from the right edge.
        // Alignment is reset to LEFT afterwards because later steps assume it.
        paint.textAlign = Paint.Align.RIGHT
        paint.textSize = 36f
        canvas.drawText(
            SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(Date()),
            width - 120f,
            170f,
            paint,
        )
        paint.textAlign = Paint.Align.LEFT

        // Each branch places the card image, the clipped name and an accent bar or tagline at
        // fixed coordinates. Most card rectangles keep a width-to-height ratio of about 1.58, for
        // example 1860×1174 in portrait CLASSIC.
        when {
            portrait && style == Style.CLASSIC -> {
                val card = RectF(150f, 500f, 2010f, 1674f)
                drawCard(canvas, source, card, accent)
                paint.typeface = bold
                paint.textSize = 96f
                paint.color = textColor
                canvas.drawText(clip(name), 150f, 1856f, paint)
                paint.typeface = regular
                paint.textSize = 48f
                paint.color = subColor
                canvas.drawText("用喜欢的画面，点亮每天的第一眼。", 152f, 1932f, paint)
                accentBar(canvas, 150f, 1994f, 380f, accent)
            }
            portrait && style == Style.SPLIT -> {
                paint.typeface = bold
                paint.textSize = 104f
                paint.color = textColor
                canvas.drawText(clip(name), 150f, 480f, paint)
                paint.typeface = regular
                paint.textSize = 46f
                paint.color = subColor
                canvas.drawText("把喜欢的画面，装进每天都会刷的卡里。", 152f, 552f, paint)
                accentBar(canvas, 150f, 606f, 340f, accent)
                drawCard(canvas, source, RectF(150f, 700f, 2010f, 1874f), accent)
                paint.textSize = 38f
                paint.color = subColor
                canvas.drawText("LSPOSED · 小米智能卡卡面", 150f, 1970f, paint)
            }
            portrait && style == Style.MINIMAL -> {
                paint.typeface = bold
                paint.textSize = 84f
                paint.color = textColor
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(clip(name), width / 2f, 690f, paint)
                paint.textAlign = Paint.Align.LEFT
                drawCard(canvas, source, RectF(260f, 820f, 1900f, 1855f), accent)
                paint.typeface = regular
                paint.textSize = 42f
                paint.color = subColor
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText("用喜欢的画面，点亮每天的第一眼。", width / 2f, 1960f, paint)
                paint.textAlign = Paint.Align.LEFT
            }
            !portrait && style == Style.CLASSIC -> {
                val card = RectF(140f, 400f, 1900f, 1513f)
                drawCard(canvas, source, card, accent)
                paint.typeface = bold
                paint.textSize = 100f
                paint.color = textColor
                drawWrapped(canvas, clip(name), 2040f, 760f, 700f, paint, maxLines = 2)
                paint.typeface = regular
                paint.textSize = 48f
                paint.color = subColor
                canvas.drawText("用喜欢的画面，", 2044f, 1080f, paint)
                canvas.drawText("点亮每天的第一眼。", 2044f, 1140f, paint)
                accentBar(canvas, 2044f, 1200f, 340f, accent)
            }
            !portrait && style == Style.SPLIT -> {
                paint.typeface = bold
                paint.textSize = 126f
                paint.color = textColor
                canvas.drawText("卡面", 140f, 340f, paint)
                paint.typeface = regular
                paint.textSize = 42f
                paint.color = subColor
                canvas.drawText("STUDIO / POSTER", 144f, 400f, paint)
                drawCard(canvas, source, RectF(140f, 470f, 1940f, 1583f), accent)
                paint.typeface = bold
                paint.textSize = 88f
                paint.color = textColor
                canvas.drawText(clip(name), 2060f, 700f, paint)
                paint.typeface = regular
                paint.textSize = 48f
                paint.color = subColor
                canvas.drawText("用喜欢的画面，", 2064f, 1000f, paint)
                canvas.drawText("点亮每天的第一眼。", 2064f, 1060f, paint)
                accentBar(canvas, 2064f, 1120f, 300f, accent)
            }
            else -> {
                // Only landscape MINIMAL reaches here, since every other orientation and style
                // pair has its own branch.
                val card = RectF(440f, 400f, 2440f, 1663f)
                drawCard(canvas, source, card, accent)
                paint.typeface = bold
                paint.textSize = 76f
                paint.color = textColor
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(clip(name), width / 2f, 1830f, paint)
                paint.typeface = regular
                paint.textSize = 38f
                paint.color = subColor
                canvas.drawText("用喜欢的画面，点亮每天的第一眼。", width / 2f, 1900f, paint)
                paint.textAlign = Paint.Align.LEFT
            }
        }

        // 底部栏
        val footer = height - 190f
        // The footer rule sits 190 px above the bottom, and the footer text baselines sit 130 px
        // above it. On the portrait canvas that puts them at y = 2690 and y = 2750.
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(if (dark) "#33FFFFFF" else "#22000000")
            strokeWidth = 2f
        }
        canvas.drawLine(120f, footer, width - 120f, footer, linePaint)
        paint.typeface = regular
        paint.textSize = 35f
        paint.color = subColor
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText("LSPOSED · 小米智能卡卡面", 120f, height - 130f, paint)
        paint.textAlign = Paint.Align.RIGHT
        canvas.drawText("DIY NFC CARD FACE", width - 120f, height - 130f, paint)
        paint.textAlign = Paint.Align.LEFT

        // 底部点状装饰（一行五个圆点）
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; alpha = 150 }
        // The five dots are 46 px apart from x = 120, so their centers run from 120 to 304, at 225
        // px above the bottom.
        repeat(5) { index -> canvas.drawCircle(120f + index * 46f, height - 225f, 9f, dot) }

        // This is safe only because drawCard never recycles the source bitmap itself.
        source.recycle()
        return output
    }

    // 流动渐变：底色渐变 + 模糊光斑 + 两条柔光色带；深色方案只铺纯色底
    private fun drawFluidBackground(
        canvas: Canvas, width: Int, height: Int, accent: Int, palette: Palette, dark: Boolean,
    ) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The dark scheme gets a flat bgFrom fill with no gradient, blobs or ribbons.
        if (dark) {
            canvas.drawColor(Color.parseColor(palette.bgFrom))
            return
        }
        // The gradient runs diagonally from the top-left corner (bgFrom) to the bottom-right
        // corner (bgTo). CLAMP holds the end colors beyond that line.
        val base = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, w, h,
                intArrayOf(Color.parseColor(palette.bgFrom), Color.parseColor(palette.bgTo)), null,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, w, h, base)
        val palColors = if (dark) listOf(
            accent, Color.parseColor("#7B6CFF"), Color.parseColor("#2E5C9E"),
            Color.parseColor("#1B2A44"),
        ) else listOf(
            accent, Color.parseColor("#9A8CFF"), Color.parseColor("#7ED6FF"), Color.WHITE,
        )
        // 四枚模糊光斑
        val blobs = listOf(
            floatArrayOf(w * 0.12f, h * 0.10f, w * 0.34f),
            floatArrayOf(w * 0.88f, h * 0.24f, w * 0.31f),
            floatArrayOf(w * 0.08f, h * 0.78f, w * 0.36f),
            floatArrayOf(w * 0.82f, h * 0.90f, w * 0.33f),
        )
        // Each blob is [centerX, centerY, radius] given as fractions of the canvas. On the
        // 2160-wide portrait canvas the first blob sits at (259.2, 288) with radius 734.4 and a
        // blur of 345.6 px. The index modulo the four colors gives each blob a different color.
        blobs.forEachIndexed { i, blob ->
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = palColors[i % palColors.size]
                alpha = if (dark) 46 else 60
                maskFilter = BlurMaskFilter(w * 0.16f, BlurMaskFilter.Blur.NORMAL)
            }
            canvas.drawCircle(blob[0], blob[1], blob[2], p)
        }
        // 两条柔光色带
        val ribbon = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // The stroke width and blur scale with width, giving 345.6 px and 259.2 px at 2160 px
            // wide.
            strokeWidth = w * 0.16f
            strokeCap = Paint.Cap.ROUND
            color = palColors[1]
            alpha = if (dark) 30 else 38
            maskFilter = BlurMaskFilter(w * 0.12f, BlurMaskFilter.Blur.NORMAL)
        }
        val band1 = Path().apply {
            // Both bands start and end outside the canvas horizontally, so their round caps fall
            // off-screen and only the curve is visible.
            moveTo(-w * 0.1f, h * 0.28f)
            cubicTo(w * 0.28f, h * 0.10f, w * 0.66f, h * 0.46f, w * 1.1f, h * 0.18f)
        }
        canvas.drawPath(band1, ribbon)
        ribbon.color = palColors[2]
        ribbon.alpha = if (dark) 26 else 34
        val band2 = Path().apply {
            moveTo(-w * 0.05f, h * 0.72f)
            cubicTo(w * 0.35f, h * 0.92f, w * 0.62f, h * 0.55f, w * 1.08f, h * 0.82f)
        }
        canvas.drawPath(band2, ribbon)
    }

    private fun drawCard(canvas: Canvas, source: Bitmap, rect: RectF, accent: Int) {
        // The source is resized to the rectangle's exact size without keeping its aspect ratio. If
        // the Lanczos path throws, it falls back to bilinear createScaledBitmap.
        val scaled = runCatching {
            Resampler.lanczos3(source.toPixelImage(), rect.width().toInt(), rect.height().toInt(), false).toBitmap()
        }.getOrElse { Bitmap.createScaledBitmap(source, rect.width().toInt(), rect.height().toInt(), true) }
        // 卡片柔阴影
        val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#44000000")
            maskFilter = BlurMaskFilter(48f, BlurMaskFilter.Blur.NORMAL)
        }
        // The shadow is drawn first and shifted down 24 px at the top and 32 px at the bottom, so
        // only a blurred rim, mostly along the lower edge, shows around the image drawn over it.
        canvas.drawRoundRect(
            RectF(rect.left, rect.top + 24f, rect.right, rect.bottom + 32f),
            42f, 42f, shadow,
        )
        val clip = Path().apply { addRoundRect(rect, 34f, 34f, Path.Direction.CW) }
        // save and restore limit the rounded clip to this bitmap. Without them, every later
        // drawing would also be clipped to the card.
        canvas.save()
        canvas.clipPath(clip)
        canvas.drawBitmap(scaled, null, rect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        canvas.restore()
        // createScaledBitmap can hand back the source itself when the sizes already match, and the
        // source is still needed by create.
        if (scaled != source) scaled.recycle()
    }

    private fun accentBar(canvas: Canvas, x: Float, y: Float, w: Float, accent: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
        // A radius of 7 on a bar 14 px tall gives fully rounded ends.
        canvas.drawRoundRect(RectF(x, y, x + w, y + 14f), 7f, 7f, p)
    }

    /**
     * A name longer than 10 characters keeps its first 10 characters plus an ellipsis. For
     * example, a 12-character name is drawn as 11 characters.
     */
    private fun clip(text: String) = if (text.length <= 10) text else text.take(10) + "…"

    /**
     * Wraps greedily character by character. A character that would push the line past maxWidth
     * first flushes the current line. Once maxLines lines are drawn, the loop stops and the
     * remaining text, including that character, is dropped.
     */
    private fun drawWrapped(canvas: Canvas, text: String, x: Float, y: Float, maxWidth: Float, paint: Paint, maxLines: Int) {
        var line = StringBuilder()
        var row = y
        var count = 0
        for (char in text) {
            // The isNotEmpty check makes sure a single character wider than maxWidth is still
            // placed on its own line rather than looping forever on empty lines.
            if (paint.measureText(line.toString() + char) > maxWidth && line.isNotEmpty()) {
                canvas.drawText(line.toString(), x, row, paint)
                line = StringBuilder()
                row += paint.textSize * 1.15f
                count++
                if (count >= maxLines) break
            }
            line.append(char)
        }
        // This draws the unfinished last line, but only when fewer than maxLines lines have
        // already been drawn.
        if (line.isNotEmpty() && count < maxLines) canvas.drawText(line.toString(), x, row, paint)
    }

    fun save(context: Context, poster: Bitmap): File {
        // The file name is fixed, so each call overwrites the previous poster in the cache. I/O
        // failures propagate to the caller.
        val file = File(context.cacheDir, "cardface-poster.png")
        FileOutputStream(file).use { poster.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Returns true once insert yields a row URI. Any exception or a null insert gives false.
     */
    fun saveToGallery(context: Context, bitmap: Bitmap, name: String): Boolean = runCatching {
        val values = ContentValues().apply {
            // The millisecond suffix gives repeated saves of the same name distinct display names.
            put(MediaStore.Images.Media.DISPLAY_NAME, "$name-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/卡面工坊")
            // IS_PENDING = 1 keeps the row hidden from other apps while its bytes are written. It
            // is cleared below by update.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.also { uri ->
            context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
            context.contentResolver.update(uri, values, null, null)
        } != null
    }.getOrDefault(false)

    /**
     * This is a two-pass decode: the first pass reads only the dimensions, and the second decodes
     * with a sample size chosen from them. Any failure returns null.
     */
    private fun decode(file: File): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // The divisor is the short side over 800, with a minimum of 1. For example, a 4000×3000
        // image gives 3000 / 800 = 3. When the bounds read fails, the dimensions are -1, which
        // gives 0 and then 1.
        val sample = max(1, minOf(bounds.outWidth, bounds.outHeight) / 800)
        BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()

    /**
     * Mixes each RGB channel linearly and drops alpha. A ratio of 0 returns color, and a ratio of
     * 1 returns with. For example, red 200 mixed with red 0 at ratio 0.25 gives 150.
     */
    private fun blend(color: Int, with: Int, ratio: Float): Int {
        val inverse = 1f - ratio
        return Color.rgb(
            (Color.red(color) * inverse + Color.red(with) * ratio).toInt(),
            (Color.green(color) * inverse + Color.green(with) * ratio).toInt(),
            (Color.blue(color) * inverse + Color.blue(with) * ratio).toInt(),
        )
    }
}
