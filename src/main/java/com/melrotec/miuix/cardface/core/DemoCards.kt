package com.melrotec.miuix.cardface.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader

/**
 * Seeds two demo transit cards. Each card is rendered from its bundled logo
 * (assets/card_logo/<name>.png) drawn onto a gradient background and written
 * into [ImageStore] with a fixed name; the demo URLs are then mapped to those
 * images and added to the card set.
 */
object DemoCards {

    /**
     * The current prefix also starts with OLD_PREFIX, so clearImages removes these files too.
     */
    private const val DEMO_PREFIX = "demo-card-v2-"
    /** Common prefix of all demo image files; [clearImages] deletes everything matching it. */
    private const val OLD_PREFIX = "demo-card-"

    data class DemoCard(
        val url: String,
        /** Bundled logo asset name under assets/card_logo/. */
        val assetName: String,
        val imageName: String,
        val label: String,
        /** Background gradient (start, end) */
        val gradient: IntArray,
    )

    val cards: List<DemoCard>
        get() = listOf(
            DemoCard(
                url = "https://demo.cardface.local/transit/shanghai.png",
                assetName = "shanghai",
                imageName = DEMO_PREFIX + "shanghai.png",
                label = "上海公共交通卡（演示）",
                gradient = intArrayOf(Color.parseColor("#1E5BFF"), Color.parseColor("#7B3FE4")),
            ),
            DemoCard(
                url = "https://demo.cardface.local/transit/jingjinji.png",
                assetName = "jingjinji",
                imageName = DEMO_PREFIX + "jingjinji.png",
                label = "京津冀互联互通卡（演示）",
                gradient = intArrayOf(Color.parseColor("#0E9F6E"), Color.parseColor("#1D4ED8")),
            ),
        )

    fun isDemoUrl(url: String): Boolean = url.startsWith("https://demo.cardface.local/")

    fun hasDemo(prefs: AppPrefs): Boolean = prefs.allCardUrls().any { isDemoUrl(it) }

    /** Creates and maps the demo cards. Returns true if at least one was seeded. */
    fun seed(context: Context, prefs: AppPrefs, store: ImageStore): Boolean {
        var seeded = false
        for (demo in cards) {
            val bmp = composeCard(context, demo) ?: continue
            store.save(bmp, demo.imageName)
            // The bitmap is recycled right after saving and must not be touched again.
            bmp.recycle()
            prefs.setReplacement(demo.url, demo.imageName)
            seeded = true
        }
        // URLs are added only if at least one card was stored, but then every demo URL is added,
        // including any that failed to render.
        if (seeded) prefs.addCardUrls(cards.map { it.url })
        return seeded
    }

    /** Deletes our demo image files from the private store. */
    fun clearImages(store: ImageStore) {
        store.dir.listFiles { f ->
            f.isFile && f.name.startsWith(OLD_PREFIX)
        }?.forEach { it.delete() }
    }

    /** Draws gradient + faint rings, then overlays the bundled logo. */
    private fun composeCard(context: Context, demo: DemoCard): Bitmap? {
        return try {
            // 960×606 is about 1.584:1, close to the 85.6×54 mm bank-card ratio.
            val w = 960
            val h = 606
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            paint.shader = LinearGradient(
                0f, 0f, w.toFloat(), h.toFloat(),
                demo.gradient[0], demo.gradient[1], Shader.TileMode.CLAMP,
            )
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
            paint.shader = null

            // faint background rings for depth
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            paint.color = Color.argb(38, 255, 255, 255)
            // The centre is 70 px in from the right edge and 40 px above the top, so only arcs of
            // each ring show near the top-right corner.
            canvas.drawCircle(w - 70f, -40f, 220f, paint)
            canvas.drawCircle(w - 70f, -40f, 320f, paint)

            // A missing asset throws, and the whole card is dropped as null; an undecodable one
            // gives null from decodeStream, and the card is kept without a logo.
            context.assets.open("card_logo/${demo.assetName}.png").use { stream ->
                BitmapFactory.decodeStream(stream)
            }?.let { logo ->
                paint.style = Paint.Style.FILL
                // Setting the ring colour also set alpha to 38; without this reset the logo would
                // be drawn faint.
                paint.alpha = 255
                // The logo is drawn unscaled at the origin; anything beyond 960×606 is clipped.
                canvas.drawBitmap(logo, 0f, 0f, paint)
                logo.recycle()
            }

            bmp
        } catch (_: Exception) {
            null
        }
    }
}
