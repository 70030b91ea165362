package com.melrotec.miuix.cardface.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Tab specification for Suki bottom navigation */
data class SukiTab(val icon: ImageVector, val label: String)
