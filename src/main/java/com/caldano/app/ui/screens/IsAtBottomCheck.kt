/*
 * Reports whether the last visible item of a lazy grid is near the end of its items.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState

internal fun IsAtBottomCheck(gridState: LazyGridState): Boolean {
    val layoutInfo = gridState.layoutInfo
    val totalItems = layoutInfo.totalItemsCount
    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()
    // With no visible items this is 0. For example, with 20 items a last visible index of 14 or
    // more returns true.
    val lastVisibleIndex = lastVisible?.index ?: 0
    // Trigger when within 6 items of the bottom
    return totalItems > 0 && lastVisibleIndex >= (totalItems - 6)
}
