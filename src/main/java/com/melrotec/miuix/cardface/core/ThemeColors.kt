/*
 * Holds twelve named, fully opaque colors in a read-only list, and the list order is the order in
 * which they are offered.
 */
package com.melrotec.miuix.cardface.core

import androidx.compose.ui.graphics.Color

/** Preset theme colors offered for quick selection. */
object ThemeColors {

    /**
     * Pairs a display name with a Compose color, and two presets with equal fields compare equal.
     */
    data class Preset(val name: String, val color: Color)

    val presets: List<Preset> = listOf(
        Preset("澎湃蓝", Color(0xFF3482FF)),
        Preset("青碧", Color(0xFF00A6A6)),
        Preset("翠绿", Color(0xFF0E9F6E)),
        Preset("紫罗兰", Color(0xFF7C4DFF)),
        Preset("樱粉", Color(0xFFEC4899)),
        Preset("暖橙", Color(0xFFF59E0B)),
        Preset("绯红", Color(0xFFE5484D)),
        Preset("流金", Color(0xFFB88A2E)),
        Preset("薄荷", Color(0xFF2BB673)),
        Preset("天青", Color(0xFF2E86C1)),
        Preset("咖啡", Color(0xFF8D6E63)),
        Preset("石墨", Color(0xFF546E7A)),
    )
}
