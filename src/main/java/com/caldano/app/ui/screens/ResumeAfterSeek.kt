package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/** PlayerScreen — seek to the pending position once the player is STATE_READY. */
internal suspend fun resumeAfterSeek(exoPlayer: ExoPlayer, seekTarget: Long, pendingSeekMs: MutableState<Long>) {
    // 100 polls of 50 ms is about 5 s; if never READY, no seek happens.
    repeat(100) { // up to 5 s
        if (exoPlayer.playbackState == Player.STATE_READY) {
            exoPlayer.seekTo(seekTarget)
            // Cleared only once the seek is issued; on timeout the pending value stays.
            pendingSeekMs.value = 0L
            return
        }
        delay(50)
    }
}
