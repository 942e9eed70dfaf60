/*
 * Renders the home screen from MainViewModel's uiState, showing a centred spinner while loading, a
 * scrolling poster grid on success, or an error with a retry action. The grid derives a
 * reached-bottom flag from its scroll state and hands it to loadMoreWhenAtBottom whenever that
 * flag flips, so more items are requested as the user nears the end. AnimeCard draws one catalogue
 * entry with a poster and episode label. ContinueWatchingCard draws a resume tile with a darkened
 * poster, title, episode number and play icon.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.caldano.app.data.model.AnimeItem
import com.caldano.app.data.model.ContinueWatchingItem
import com.caldano.app.ui.components.ErrorRetry
import com.caldano.app.ui.components.accentOrange
import com.caldano.app.ui.components.rowBg

/**
 * Both callbacks default to no-ops, so the screen can be composed without any navigation wired in.
 */
@Composable
fun HomeScreen(
    viewModel: MainViewModel = viewModel(),
    onOpenDetails: (id: Int, title: String, poster: String?) -> Unit = { _, _, _ -> },
    onResumeWatching: (Int, String, String, Int, Long) -> Unit = { _, _, _, _, _ -> }
) {
    val uiState by viewModel.uiState.collectAsState()
    // This is kept as the State holder rather than a delegated value, so HomeGridContent receives
    // the holder itself instead of a snapshot of the list.
    val continueWatching = viewModel.continueWatching.collectAsState()

    Scaffold { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // uiState is a delegated property and cannot be smart-cast, which is why the Error
            // branch casts it explicitly.
            when (uiState) {
                is UiState.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = accentOrange
                )

                is UiState.Success -> {
                    // This is remembered inside the Success branch, so leaving it for Loading or
                    // Error discards the scroll position, and the grid starts at the top when
                    // Success returns.
                    val gridState = rememberLazyGridState()
                    // derivedStateOf re-evaluates on every scroll change but notifies readers only
                    // when the Boolean result flips, so scrolling does not restart the effect
                    // below on each frame.
                    val isAtBottom = remember {
                        derivedStateOf { IsAtBottomCheck(gridState) }
                    }

                    // Keyed on the flag's value, the effect restarts, cancelling the previous run,
                    // on both false-to-true and true-to-false changes; the holder is passed so the
                    // callee can read the current value.
                    LaunchedEffect(isAtBottom.value) {
                        loadMoreWhenAtBottom(isAtBottom, viewModel)
                    }

                    // Adaptive columns fit as many cells of at least 150dp as possible; on a 360dp
                    // screen, 344dp remains after padding, and with 8dp spacing (344+8)/(150+8)
                    // gives 2 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(150.dp),
                        state = gridState,
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        HomeGridContent(
                            uiState,
                            continueWatching,
                            onResumeWatching,
                            viewModel,
                            onOpenDetails
                        )
                    }
                }

                is UiState.Error -> {
                    ErrorRetry(
                        message = "Failed to load anime: ${(uiState as UiState.Error).message}",
                        onRetry = { LoadRecentAnimeCallback(viewModel) }
                    )
                }
            }
        }
    }
}

/**
 * The 0.7 aspect ratio ties height to width, so a 150dp-wide cell becomes about 214dp tall.
 */
@Composable
fun AnimeCard(anime: AnimeItem, onClick: () -> Unit = {}) {
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.7f),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = rowBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column {
            val context = LocalContext.current
            // A new ImageRequest is built on every recomposition of the card, with crossfade
            // enabled for when the image arrives.
            val request = ImageRequest.Builder(context)
                .data(anime.poster)
                .crossfade(true)
                .build()

            AsyncImage(
                model = request,
                contentDescription = anime.title,
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentScale = ContentScale.Crop
            )

            Column(modifier = Modifier.padding(10.dp)) {
                Text(
                    text = anime.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall
                )

                Spacer(Modifier.height(4.dp))

                Text(
                    text = anime.episodes.episodeCountLabel(anime.status),
                    color = accentOrange,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// Numeric counts get an "Episodes" suffix; other text is shown as is; a missing count falls back to the airing status.
private fun String?.episodeCountLabel(status: String?): String {
    // Surrounding whitespace is dropped first, so " 12 " becomes "12 Episodes".
    val raw = this?.trim().orEmpty()
    // The blank check is needed because all() is true for an empty string, which would otherwise
    // produce " Episodes".
    if (raw.isNotBlank() && raw.all { it.isDigit() }) {
        return "$raw Episodes"
    }

    // Non-numeric text such as "12-13" is returned unchanged.
    if (raw.isNotBlank()) return raw

    // Status is matched case-insensitively and in this order; a null or unmatched status yields "?
    // Episodes".
    return when {
        status?.contains("Currently Airing", ignoreCase = true) == true -> "Ongoing"
        status?.contains("Not yet aired", ignoreCase = true) == true -> "Upcoming"
        else -> "? Episodes"
    }
}

@Composable
fun ContinueWatchingCard(item: ContinueWatchingItem, onClick: () -> Unit) {
    // A width of 200dp at a 1.5 ratio gives a tile about 133dp tall.
    Card(
        onClick = onClick,
        modifier = Modifier
            .width(200.dp)
            .aspectRatio(1.5f),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = rowBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Box(Modifier.fillMaxSize()) {
            val context = LocalContext.current
            val request = ImageRequest.Builder(context)
                .data(item.poster)
                .crossfade(true)
                .build()

            AsyncImage(
                model = request,
                contentDescription = item.animeTitle,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // This overlay is drawn after the image so it sits on top, fading from transparent at
            // 50 pixels (not dp) down to 85% black, so the white title stays readable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)),
                            startY = 50f
                        )
                    )
            )

            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp)
            ) {
                Text(
                    text = item.animeTitle,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(
                    text = "Episode ${item.episodeNumber}",
                    modifier = Modifier.padding(top = 4.dp),
                    color = accentOrange,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Declared last so it draws above the gradient; the background comes before padding,
            // so the dark circle spans the full 44dp with the arrow inset by 8dp.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = "Play",
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(44.dp)
                    .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                    .padding(8.dp),
                tint = Color.White
            )
        }
    }
}
