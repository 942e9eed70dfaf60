/*
 * Draws one search result cell by picking the anime at the given index and showing its card, whose
 * click records the current query as a recent search before opening the details.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.caldano.app.data.model.AnimeItem

/**
 * Content of a single cell in the search results grid.
 */
internal class SearchResultsItemContent(
    private val items: List<AnimeItem>,
    private val searchViewModel: SearchViewModel,
    private val onOpenDetails: (AnimeItem) -> Unit,
    private val query: MutableState<String>
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        // The index stays below the list size because the grid's count comes from this same list.
        val anime = items[index]
        AnimeCard(
            anime = anime,
            onClick = SearchResultOpenAction(searchViewModel, onOpenDetails, anime, query)
        )
    }
}
