/*
 * Mirrors player callbacks into Compose state so the screen can redraw: the playing flag, the
 * buffering flag, the duration and an error message. When playback reaches the end, it also
 * removes the title from continue-watching.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.caldano.app.data.local.LibraryManager

/** PlayerScreen — `Player.Listener` that mirrors player state into Compose state. */
internal class PlayerStateListener(
    private val isPlaying: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val animeId: Int?,
    private val isBuffering: MutableState<Boolean>,
    private val durationMs: MutableState<Long>,
    private val libraryManager: LibraryManager,
    private val errorMessage: MutableState<String?>,
) : Player.Listener {

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        // Starting playback shows the controls; pausing leaves their visibility as it was.
        if (playing) controlsVisible.value = true
    }

    override fun onPlaybackStateChanged(state: Int) {
        isBuffering.value = state == Player.STATE_BUFFERING
        // Duration is read once the player is READY; coerceAtLeast turns the player's negative
        // unknown-duration value into 0.
        if (state == Player.STATE_READY) durationMs.value = player.duration.coerceAtLeast(0L)
        if (state == Player.STATE_ENDED) animeId?.let { libraryManager.removeContinueWatching(it) }
    }

    override fun onPlayerError(error: PlaybackException) {
        errorMessage.value = "Playback error: ${error.errorCodeName}: ${error.message}"
        // The player is stopped after the message is stored, so playback halts at the error.
        player.stop()
    }
}
