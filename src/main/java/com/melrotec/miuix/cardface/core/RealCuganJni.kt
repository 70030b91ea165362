package com.melrotec.miuix.cardface.core

import android.graphics.Bitmap
import android.util.Log

/**
 * realcuganjni 的 JNI 封装（Kotlin object）。
 * - 入口：upscale2x(paramPath, binPath, src) → 放大 2 倍的 Bitmap，失败返回 null。
 */
object RealCuganJni {

    /**
     * A failed load is not remembered, so every call retries loading the library.
     */
    private var loaded = false

    private fun ensureLoaded(): Boolean {
        if (loaded) return true
        return try {
            System.loadLibrary("realcuganjni")
            loaded = true
            true
        } catch (t: Throwable) {
            Log.e("SRTEST", "load realcuganjni failed", t)
            false
        }
    }

    /** @param paramPath 模型 .param 文件路径
     *  @param binPath   模型 .bin 文件路径
     *  @return         放大 2 倍后的新 Bitmap，失败返回 null */
    fun upscale2x(paramPath: String, binPath: String, src: Bitmap, threads: Int = 4): Bitmap? =
        if (!ensureLoaded()) null
        else try {
            // Any native error returns null instead of propagating. threads defaults to 4.
            nativeProcess(paramPath, binPath, src, threads)
        } catch (t: Throwable) {
            Log.e("SRTEST", "native process failed", t)
            null
        }

    private external fun nativeProcess(paramPath: String, binPath: String, bitmap: Bitmap, threads: Int): Bitmap?
}
