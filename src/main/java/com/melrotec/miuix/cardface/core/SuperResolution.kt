package com.melrotec.miuix.cardface.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import java.io.File

/**
 * 2x upscaling through the Real-CUGAN native library, using the model files bundled in the
 * assets under `models-se/`.
 */
object SuperResolution {

    private const val MAX_SIDE = 1600

    private const val MODEL_DIR = "models-se"
    private const val MODEL_NAME = "up2x-no-denoise"

    // Border of replicated edge pixels added before inference and cropped from the 2x result again.
    private const val PAD = 36

    @Volatile private var modelExtracted = false

    /** Capability probe based on the os.arch system property. */
    fun isSupported(): Boolean = runCatching {
        val arch = System.getProperty("os.arch") ?: ""
        File(arch).name.isNotEmpty()
    }.getOrDefault(false)

    private fun upscale2x(context: Context, src: Bitmap): Bitmap? {
        val dir = ensureModel(context) ?: return null
        val param = File(dir, "$MODEL_NAME.param")
        val bin = File(dir, "$MODEL_NAME.bin")
        val padded = pad(src, PAD)
        val upPadded = RealCuganJni.upscale2x(param.absolutePath, bin.absolutePath, padded, 4)
        padded.recycle()
        if (upPadded == null) return null
        val w = upPadded.width - 4 * PAD
        val h = upPadded.height - 4 * PAD
        if (w <= 0 || h <= 0) return upPadded
        val cropped = Bitmap.createBitmap(upPadded, 2 * PAD, 2 * PAD, w, h)
        if (cropped !== upPadded) upPadded.recycle()
        return cropped
    }

    /** Copy the model assets into filesDir once; the native code loads them from a file path. */
    private fun ensureModel(context: Context): File? {
        val dir = File(context.filesDir, MODEL_DIR)
        val p = File(dir, "$MODEL_NAME.param")
        val b = File(dir, "$MODEL_NAME.bin")
        if (modelExtracted && p.exists() && b.exists()) return dir
        return runCatching {
            dir.mkdirs()
            for (name in listOf("$MODEL_NAME.param", "$MODEL_NAME.bin")) {
                val out = File(dir, name)
                if (!out.exists() || out.length() == 0L) {
                    context.assets.open("$MODEL_DIR/$name").use { ins -> out.outputStream().use { ins.copyTo(it) } }
                }
            }
            modelExtracted = true
            dir
        }.getOrNull()
    }

    /** Replicate the bitmap's edges outward by [pad] px on every side. */
    private fun pad(src: Bitmap, pad: Int): Bitmap {
        val w = src.width
        val h = src.height
        val out = Bitmap.createBitmap(w + 2 * pad, h + 2 * pad, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        canvas.drawColor(Color.BLACK)
        canvas.drawBitmap(src, pad.toFloat(), pad.toFloat(), paint)
        // four edge strips
        canvas.drawBitmap(src, Rect(0, 0, w, 1), Rect(pad, 0, pad + w, pad), paint)
        canvas.drawBitmap(src, Rect(0, h - 1, w, h), Rect(pad, pad + h, pad + w, pad + h + pad), paint)
        canvas.drawBitmap(src, Rect(0, 0, 1, h), Rect(0, pad, pad, h + pad), paint)
        canvas.drawBitmap(src, Rect(w - 1, 0, w, h), Rect(pad + w, pad, 2 * pad + w, pad + h), paint)
        // four corners
        canvas.drawBitmap(src, Rect(0, 0, 1, 1), Rect(0, 0, pad, pad), paint)
        canvas.drawBitmap(src, Rect(w - 1, 0, w, 1), Rect(pad + w, 0, 2 * pad + w, pad), paint)
        canvas.drawBitmap(src, Rect(0, h - 1, 1, h), Rect(0, pad + h, pad, 2 * pad + h), paint)
        canvas.drawBitmap(src, Rect(w - 1, h - 1, w, h), Rect(pad + w, pad + h, 2 * pad + w, 2 * pad + h), paint)
        return out
    }

    /** Currently always returns null, so the caller uses [src] as it is. */
    fun upscaleIfNeeded(context: Context, src: Bitmap, targetW: Int, targetH: Int): Bitmap? {
        return null
    }
}
