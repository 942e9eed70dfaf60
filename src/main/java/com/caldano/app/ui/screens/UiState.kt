/*
 * A sealed hierarchy, so a when over UiState is exhaustive with these three cases and needs no
 * else branch.
 */
package com.caldano.app.ui.screens

import com.caldano.app.data.model.AnimeItem

/** What the Home screen shows: the first page loading, the titles loaded so far, or the failure. */
sealed class UiState {
    object Loading : UiState()
    data class Success(val animes: List<AnimeItem>) : UiState()
    data class Error(val message: String) : UiState()
}
