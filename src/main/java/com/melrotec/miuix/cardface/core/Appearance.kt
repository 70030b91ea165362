package com.melrotec.miuix.cardface.core

import android.os.Build
import androidx.compose.ui.graphics.Color
import top.yukonga.miuix.kmp.theme.ColorSchemeMode
import top.yukonga.miuix.kmp.theme.ThemeColorSpec
import top.yukonga.miuix.kmp.theme.ThemeController
import top.yukonga.miuix.kmp.theme.ThemePaletteStyle

/** 外观配置快照。仅承载与主题相关的设置。 */
data class Appearance(
    /** 跟随壁纸动态取色（Monet）。关闭时回退到 [keyColor]。 */
    val dynamicColor: Boolean = true,
    /** 主题色（Key Color）。动态取色关闭时生效；默认 0xFF2F6BFF。 */
    val keyColor: Color = Color(0xFF2F6BFF),
    /** 深色模式：0=跟随系统 / 1=浅色 / 2=深色。 */
    val darkMode: Int = 0,
    /** 动画效果总开关。 */
    val animations: Boolean = true,
) {
    /** darkMode 用户语义 → Miuix 的 ColorSchemeMode（此处一律用 Monet 变体）。 */
    val colorSchemeMode: ColorSchemeMode
        get() = when (darkMode) {
            // Any darkMode other than 1 or 2, including out-of-range values, follows the system.
            1 -> ColorSchemeMode.MonetLight
            2 -> ColorSchemeMode.MonetDark
            else -> ColorSchemeMode.MonetSystem
        }

    /** 是否恰好为 HyperOS 默认配色（不动态取色 + 主题色为两种出厂蓝之一）。 */
    private val isHyperOsDefault: Boolean
        get() = !dynamicColor && (keyColor == Color(0xFF3482FF) || keyColor == Color(0xFF2F6BFF))

    /**
     * 按当前设置构造 [ThemeController]。
     *
     * - HyperOS 默认配色：只传明暗模式（非 Monet 变体），其余取默认值。
     * - 其余情况：Monet（Spec2021 + TonalSpot）；动态取色关闭时用 [keyColor]，
     *   开启时 Android 12+ 交给系统取色，低于 12 回退到 HyperOS 默认蓝。
     */
    fun createController(): ThemeController {
        // With dynamic color off and either factory blue as the key color, only a plain Light,
        // Dark or System mode is passed. A dynamicColor=false setting with the default 0xFF2F6BFF
        // lands here.
        if (isHyperOsDefault) {
            val mode = when (darkMode) {
                1 -> ColorSchemeMode.Light
                2 -> ColorSchemeMode.Dark
                else -> ColorSchemeMode.System
            }
            return ThemeController(mode)
        }
        // 非默认：自定义 keyColor（动态取色关闭）或动态取色。
        val effectiveKeyColor = if (dynamicColor) {
            // Android 12+ 走 Monet；< 12 静默降级到 HyperOS 默认蓝。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) null
            else Color(0xFF3482FF)
        } else {
            // Here keyColor is never one of the two factory blues, because those cases returned
            // above.
            keyColor
        }
        return ThemeController(
            colorSchemeMode,
            keyColor = effectiveKeyColor,
            colorSpec = ThemeColorSpec.Spec2021,
            paletteStyle = ThemePaletteStyle.TonalSpot,
        )
    }
}
