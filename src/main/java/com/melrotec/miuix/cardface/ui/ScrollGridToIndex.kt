/*
 * Animates the lazy grid until the item at index is in view, and suspends until the animation
 * ends.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

/** 滚动到目标下标。 */
private suspend fun scrollGridToIndex(gridState: LazyGridState, index: Int) {
    gridState.animateScrollToItem(index)
}
