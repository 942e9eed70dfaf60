/*
 * The screen reads the favourites flow from the view model's library manager. An empty list shows
 * a hint. Otherwise each favourite becomes an AnimeCard in an adaptive grid, and a tap passes its
 * id, title and poster to onOpenDetails.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldano.app.ui.components.AppTopBar

/** The favourite titles as cards; a card opens its details. */
@Composable
fun LibraryScreen(
    viewModel: LibraryViewModel = viewModel(),
    onOpenDetails: (id: Int, title: String, poster: String?) -> Unit
) {
    // Every change to the favourites flow recomposes the grid.
    val favorites by viewModel.libraryManager.favorites.collectAsState()
    Scaffold(topBar = { AppTopBar("Library") }) { padding ->
        if (favorites.isEmpty()) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Your library is empty. Tap the heart on a title to add it.", color = Color(0xFF8E8E98))
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.padding(padding),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Ids must be unique, because a lazy grid rejects duplicate keys.
                items(favorites, key = { it.id }) { anime ->
                    AnimeCard(anime = anime, onClick = { onOpenDetails(anime.id, anime.title, anime.poster) })
                }
            }
        }
    }
}
