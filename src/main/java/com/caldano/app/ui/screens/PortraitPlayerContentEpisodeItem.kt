/*
 * Builds the content for one row of a lazy episode list. The returned lambda takes the item scope
 * and an index, looks the episode up in items, and draws a numbered badge, a title, a sub/dub
 * label and a playing marker. An episode counts as current when either of its URLs equals
 * currentEmbedUrl, which tints the row and badge. Tapping calls onSwitchEpisode with the episode,
 * but only when it has at least one stream.
 */
package com.caldano.app.ui.screens

import com.caldano.app.ui.components.accentOrange
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldano.app.data.model.EpisodeSnapshot

@Composable
internal fun portraitPlayerContentEpisodeItem(
    items: List<EpisodeSnapshot>,
    currentEmbedUrl: String,
    onSwitchEpisode: (EpisodeSnapshot) -> Unit,
    dubMode: Boolean,
) = @Composable { _: LazyItemScope, i: Int ->
    val ep = items[i]
    // A null sub or dub never matches, since currentEmbedUrl is a non-null String.
    val isCurrent = ep.sub == currentEmbedUrl || ep.dub == currentEmbedUrl
    val hasStream = ep.sub != null || ep.dub != null
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (isCurrent) accentOrange.copy(alpha = 0.12f) else Color.Transparent
            )
            .clickable(
                enabled = hasStream,
                onClick = { onSwitchEpisode(ep) },
            )
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .height(38.dp)
                .widthIn(min = 38.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (isCurrent) accentOrange else Color(0xFF232329))
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Font size shrinks as the digit count grows so the number fits the 38dp badge: n = 7
            // gets 14sp, n = 150 gets 12sp and n = 1200 gets 10sp. widthIn still lets the badge
            // grow wider than 38dp.
            Text(
                "${ep.n}",
                color = Color.White,
                fontSize = when { ep.n >= 1000 -> 10.sp; ep.n >= 100 -> 12.sp; else -> 14.sp },
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(
            "Episode ${ep.n}",
            color = if (isCurrent) Color.White else Color(0xFFB0B0B8),
            fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
        )
        // Takes all leftover width, pushing the labels that follow to the row's end.
        Spacer(Modifier.weight(1f))
        // In dub mode every row reads Dub, whatever ep.dub holds. Otherwise Sub/Dub shows only
        // when a dub stream exists, and sub-only episodes get no label.
        if (dubMode) {
            Text("Dub", color = Color(0xFFB0B0B8), style = MaterialTheme.typography.labelSmall)
        } else if (ep.dub != null) {
            Text("Sub/Dub", color = Color(0xFFB0B0B8), style = MaterialTheme.typography.labelSmall)
        }
        if (isCurrent) {
            Spacer(Modifier.width(8.dp))
            Text("Playing", color = accentOrange, style = MaterialTheme.typography.labelSmall)
        }
    }
}
