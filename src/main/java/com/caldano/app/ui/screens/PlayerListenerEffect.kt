package com.caldano.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Removes the PlayerScreen state listener from the player on dispose. */
internal class PlayerListenerEffect(
    private val player: ExoPlayer,
    private val listener: PlayerStateListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Detached on dispose so the listener stops writing into state that is no longer shown.
        player.removeListener(listener)
    }
}
