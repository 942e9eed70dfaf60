/*
 * Fills a lazy grid with one card per search result: the grid is sized to the current list, every
 * item gets a null content type, and each cell is drawn by SearchResultsItemContent over that same
 * list.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.caldano.app.data.model.AnimeItem

/**
 * Grid content listing the search results, one card per item.
 */
internal class SearchResultsGrid(
    private val searchResults: State<List<AnimeItem>>,
    private val searchViewModel: SearchViewModel,
    private val onOpenDetails: (AnimeItem) -> Unit,
    private val query: MutableState<String>
) : Function1<LazyGridScope, Unit> {
    override fun invoke(lazyGridScope: LazyGridScope) {
        // Read once so the count, the content types and the cells all index the same list; an
        // empty list gives a grid with no items.
        val results = searchResults.value
        lazyGridScope.items(
            count = results.size,
            contentType = SearchResultsContentTypeProvider(
                SearchResultsNullContentType,
                results
            )
        ) { index ->
            with(SearchResultsItemContent(results, searchViewModel, onOpenDetails, query)) {
                Item(index)
            }
        }
    }
}
