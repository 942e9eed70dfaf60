/*
 * Fills a lazy grid with one tile per shown episode, labelled with its number, highlights the tile
 * whose number matches the current episode, and passes taps to onSelect. The list and the current
 * number are fixed when the object is built, so new data needs a new instance, and the grid
 * content is produced only when it is invoked with a LazyGridScope.
 */
package com.caldano.app.ui.screens

import com.caldano.app.ui.components.rowBg
import com.caldano.app.ui.components.accentOrange
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldano.app.data.model.EpisodeSnapshot

internal class EpisodesSheetGridContent(
    private val shownEpisodes: List<EpisodeSnapshot>,
    private val currentEpisodeNumber: Int?,
    private val onSelect: Function1<EpisodeSnapshot, Unit>
) : Function1<LazyGridScope, Unit> {
    override fun invoke(scope: LazyGridScope) {
        // Keys come from n, so each episode number in the list must be unique, because Compose
        // lazy layouts reject duplicate keys at runtime.
        scope.items(shownEpisodes, key = { it.n }) { snap ->
            val selected = currentEpisodeNumber != null && snap.n == currentEpisodeNumber
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) accentOrange.copy(alpha = 0.85f) else rowBg)
                    // Only episodes with at least one available track can be picked
                    .clickable(enabled = snap.sub != null || snap.dub != null, onClick = { onSelect(snap) }),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = snap.n.toString(),
                    color = if (selected) Color.Black else Color.White,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
