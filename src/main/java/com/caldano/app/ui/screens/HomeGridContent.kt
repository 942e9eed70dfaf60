/*
 * Adds the home screen's items to a lazy grid: an optional continue-watching row, a "Latest
 * Releases" heading, then one AnimeCard per anime from the success state. Tapping a card passes
 * the anime's id, title and poster to onOpenDetails.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldano.app.data.model.ContinueWatchingItem

internal fun LazyGridScope.HomeGridContent(
    state: UiState,
    continueWatching: State<List<ContinueWatchingItem>>,
    onResumeWatching: (Int, String, String, Int, Long) -> Unit,
    viewModel: MainViewModel,
    onOpenDetails: (Int, String, String?) -> Unit
) {
    // Continue Watching — full-width row above the grid
    if (continueWatching.value.isNotEmpty()) {
        // maxLineSpan makes the row take every column; when the list is empty the item is left
        // out, so no blank row is reserved.
        item(span = { GridItemSpan(maxLineSpan) }) {
            ContinueWatchingGridItem(
                continueWatching = continueWatching,
                onResumeWatching = onResumeWatching,
                viewModel = viewModel
            )
        }
    }

    // The heading spans all columns too, so the cards start on a fresh line below it.
    item(span = { GridItemSpan(maxLineSpan) }) {
        Text(
            "Latest Releases",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(bottom = 8.dp)
        )
    }
    // The cast needs state to be UiState.Success; callers must add this content only in that
    // state.
    items((state as UiState.Success).animes) { anime ->
        AnimeCard(
            anime = anime,
            onClick = { onOpenDetails(anime.id, anime.title, anime.poster) }
        )
    }
}
