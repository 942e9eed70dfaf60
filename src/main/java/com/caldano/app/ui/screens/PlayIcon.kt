/*
 * The play icon in the player's centre button while paused; its 64dp size and white tint match the
 * Pause icon that PlayerControls draws while playing.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object PlayIcon {
    @Composable
    fun invoke() {
        // Named modifier sits in its own third position, so the following positional Color still
        // binds to tint.
        Icon(
            Icons.Filled.PlayArrow,
            "Play",
            modifier = Modifier.size(64.dp),
            Color.White,
        )
    }
}
