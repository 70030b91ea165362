package com.melrotec.miuix.cardface.core

import android.graphics.Bitmap
import com.melrotec.miuix.cardface.imaging.PixelImage

fun Bitmap.toPixelImage(): PixelImage {
    // One Int per pixel in row order; a stride of width packs the rows with no gaps.
    val argb = IntArray(width * height)
    getPixels(argb, 0, width, 0, 0, width, height)
    return PixelImage(width, height, argb)
}

fun PixelImage.toBitmap(): Bitmap =
    Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
