/*
 * Wraps BitmapPipeline for card images. loadSource decodes a Uri on the IO dispatcher, bounded by
 * maxDim. buildCard renders the cropped source on the Default dispatcher into a 960×606 bitmap,
 * with optional 40px corners and a logo. Both return null on any exception instead of throwing.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import com.melrotec.miuix.cardface.core.BitmapPipeline
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 生图流水线：加载与出图均交给 BitmapPipeline，失败时返回 null。
 */
object CardImaging {

    const val TARGET_W = 960
    const val TARGET_H = 606
    /**
     * Converting TARGET_H to Float forces float division, so the ratio is 960 / 606 ≈ 1.584 rather
     * than the integer 1.
     */
    const val TARGET_RATIO = TARGET_W / TARGET_H.toFloat()
    const val CORNER_RADIUS_PX = 40f

    data class Options(
        val roundCorners: Boolean = true,
        /** 目录 id，null = 无 logo。 */
        val logoAsset: String? = null,
    )

    suspend fun loadSource(
        context: Context,
        uri: Uri,
        maxDim: Int = 2048,
    ): Bitmap? = withContext(Dispatchers.IO) {
        /**
         * Any decode exception becomes null, so callers must handle a missing bitmap.
         */
        runCatching { BitmapPipeline.decode(context, uri, maxDim) }.getOrNull()
    }

    /**
     * 将源图按裁切区域输出为 960×606 的透明背景位图；圆角开启时使用 40px 圆角。
     */
    suspend fun buildCard(
        context: Context,
        src: Bitmap,
        cropPx: RectF?,
        opts: Options,
    ): Bitmap? = withContext(Dispatchers.Default) {
        // When roundCorners is false, the radius passed is 0f. A null cropPx is handed to the
        // pipeline unchanged.
        runCatching {
            BitmapPipeline.buildCard(
                context = context,
                src = src,
                crop = cropPx,
                opts = BitmapPipeline.Options(
                    targetW = TARGET_W,
                    targetH = TARGET_H,
                    roundRadiusPx = if (opts.roundCorners) CORNER_RADIUS_PX else 0f,
                    logoAsset = opts.logoAsset,
                ),
            )
        }.getOrNull()
    }

    /** 输出规格的一行描述。 */
    const val OUTPUT_DESCRIPTION = "输出 960×606 PNG · Lanczos3 高质量缩放"
}
