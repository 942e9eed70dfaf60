package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState

import com.caldano.app.data.model.AnimeItem

/**
 * Stores the current query as a recent search, then opens the details of the anime.
 */
internal class SearchResultOpenAction(
    private val searchViewModel: SearchViewModel,
    private val onOpenDetails: (AnimeItem) -> Unit,
    private val anime: AnimeItem,
    private val query: MutableState<String>
) : Function0<Unit> {
    /**
     * The query is read at click time, so the latest typed text is saved before the details open.
     */
    override fun invoke() {
        searchViewModel.addRecentSearch(query.value)
        onOpenDetails(anime)
    }
}
