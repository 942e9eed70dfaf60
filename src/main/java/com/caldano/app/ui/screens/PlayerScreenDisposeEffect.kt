/*
 * Tears down the player screen when the effect is disposed: cancels the resume job if there is
 * one, then the poll job, and removes the listener before stopping the player.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

internal class PlayerScreenDisposeEffect(
    private val resume: Job?,
    private val poll: Job,
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        resume?.cancel()
        poll.cancel()
        exoPlayer.removeListener(listener)
        exoPlayer.stop()
    }
}
