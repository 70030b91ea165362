/*
 * Suspends while the grid animates its scroll until the target item index is reached.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun animateGridScrollToTarget(
    gridState: LazyGridState,
    target: Int
) {
    gridState.animateScrollToItem(target)
}
