/*
 * Renders the Continue Watching section inside a lazy grid: a header whose trailing delete button
 * asks the view model to clear the list, then a horizontal row with one card per entry. The list
 * arrives as Compose State, so reading its value here recomposes the row when it changes. Each
 * card's click passes that entry's anime id, embed URL, title, episode number and resume position
 * to the caller's resume callback.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldano.app.data.model.ContinueWatchingItem
import com.caldano.app.ui.components.SectionHeader

/** Continue Watching section as a grid item holding a horizontal row of cards. */
@Composable
internal fun LazyGridItemScope.ContinueWatchingGridItem(
    continueWatching: State<List<ContinueWatchingItem>>,
    onResumeWatching: (Int, String, String, Int, Long) -> Unit,
    viewModel: MainViewModel
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        SectionHeader(
            title = "Continue Watching",
            modifier = Modifier.padding(top = 8.dp),
            trailingContent = {
                TextButton(onClick = { viewModel.clearContinueWatching() }) {
                    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(20.dp))
                }
            }
        )
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(horizontal = 16.dp)
        ) {
            // Items are addressed by index with no key, so the count and the lookup both read the
            // same current list value.
            items(continueWatching.value.size) { index ->
                val item = continueWatching.value[index]
                // The click lambda captures this item, so each card resumes the entry it displays.
                ContinueWatchingCard(
                    item = item,
                    onClick = {
                        onResumeWatching(item.animeId, item.embedUrl, item.animeTitle, item.episodeNumber, item.resumePositionMs)
                    }
                )
            }
        }
    }
}
