@file:JvmName("AppearanceKt")

package com.melrotec.miuix.cardface.core

import androidx.compose.ui.graphics.Color

/** 由持久化的 [AppPrefs] 快照构造外观。 */
fun AppPrefs.appearance(): Appearance = Appearance(
    dynamicColor = dynamicColor,
    keyColor = Color(keyColorArgb),
    darkMode = darkMode,
    animations = animations,
)
