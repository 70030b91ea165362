/*
 * Converts 8-bit sRGB channel values to linear light through a 256-entry table built from the sRGB
 * transfer function. The reverse direction uses a 4097-entry table sampled evenly in linear space
 * and interpolated linearly. Input is clamped to 0..1, and NaN is treated as 0.
 */
package com.melrotec.miuix.cardface.imaging

import kotlin.math.pow

object Srgb {

    private const val ENCODE_STEPS = 4096

    private val DECODE = FloatArray(256) {
        val c = it / 255.0
        (if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)).toFloat()
    }

    private val ENCODE = FloatArray(ENCODE_STEPS + 1) {
        val l = it / ENCODE_STEPS.toDouble()
        (255.0 * if (l <= 0.0031308) l * 12.92 else 1.055 * l.pow(1.0 / 2.4) - 0.055).toFloat()
    }

    fun decode(v8: Int): Float = DECODE[v8 and 0xFF]

    fun encode(linear: Float): Float {
        val l = if (linear.isNaN()) 0f else linear.coerceIn(0f, 1f)
        val x = l * ENCODE_STEPS
        // Capping i at ENCODE_STEPS-1 keeps i+1 inside the table when l is exactly 1.
        val i = x.toInt().coerceIn(0, ENCODE_STEPS - 1)
        val frac = x - i
        return ENCODE[i] + (ENCODE[i + 1] - ENCODE[i]) * frac
    }

    fun encode8(linear: Float): Int {
        val v = encode(linear) + 0.5f
        return if (v <= 0f) 0 else if (v >= 255f) 255 else v.toInt()
    }
}
