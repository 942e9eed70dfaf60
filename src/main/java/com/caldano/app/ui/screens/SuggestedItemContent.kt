/*
 * Draws one suggested anime cell as a card that opens the anime's details when clicked, without
 * recording any recent search.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.caldano.app.data.model.AnimeItem

/**
 * Content of a single cell in the suggested anime grid.
 */
internal class SuggestedItemContent(
    private val items: List<AnimeItem>,
    private val onOpenDetails: (AnimeItem) -> Unit
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        val anime = items[index]
        // Remembered on the callback and the anime, so recomposition reuses the click lambda until
        // either of them changes.
        AnimeCard(
            anime = anime,
            onClick = remember(onOpenDetails, anime) {
                { onOpenDetails(anime) }
            }
        )
    }
}
