/*
 * Fills a lazy grid with one card per suggested anime, sized to the current list with a null
 * content type for every item, and each cell is drawn by SuggestedItemContent over that same list.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.State

import com.caldano.app.data.model.AnimeItem

/**
 * Grid content listing the suggested anime, one card per item.
 */
internal class SuggestedAnimeGrid(
    private val suggestedAnime: State<List<AnimeItem>>,
    private val onOpenDetails: (AnimeItem) -> Unit
) : Function1<LazyGridScope, Unit> {
    override fun invoke(lazyGridScope: LazyGridScope) {
        // A single read keeps the count and the cells on one list.
        val items = suggestedAnime.value
        lazyGridScope.items(
            count = items.size,
            contentType = SuggestedContentTypeProvider(
                SuggestedNullContentType,
                items
            )
        ) { index ->
            with(SuggestedItemContent(items, onOpenDetails)) { Item(index) }
        }
    }
}
