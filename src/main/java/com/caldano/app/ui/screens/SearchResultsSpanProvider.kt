package com.caldano.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Maps an item index of the search results grid to the span of that item.
 */
private class SearchResultsSpanProvider(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Turns the grid's index into the element so span sees the item itself; an index past the end
     * of items throws.
     */
    override fun invoke(grid: LazyGridItemSpanScope, item: Int): GridItemSpan =
        span(grid, items[item])
}
