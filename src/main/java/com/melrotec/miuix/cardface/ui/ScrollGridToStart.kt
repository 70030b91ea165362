/*
 * Animates the lazy grid back to its first item and suspends until it gets there.
 */
package com.melrotec.miuix.cardface.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun scrollGridToStart(gridState: LazyGridState) {
    gridState.animateScrollToItem(0)
}
