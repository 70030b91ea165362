/*
 * Moves the Suki indicator's x offset to the selected tab with a lightly damped spring animation.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal suspend fun animateSukiIndicator(
    density: Density,
    animX: Animatable<Float, AnimationVector1D>,
    itemWidth: Float,
    selected: Int,
) {
    val itemWidthDp = Dp(itemWidth)

    // The target is a 6dp inset plus one item width per index, with itemWidth read as dp: width 80
    // and tab 2 give 166dp, which is 332px at density 2.
    val targetX = with(density) { (6.dp + itemWidthDp * selected).toPx() }

    animX.animateTo(targetX, spring(dampingRatio = 0.85f, stiffness = 500f))
}
