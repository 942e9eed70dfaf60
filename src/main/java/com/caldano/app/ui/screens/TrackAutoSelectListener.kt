/*
 * Retries automatic track selection whenever the player reports a new track set. It shares the
 * applied flag with pollAutoSelect, whose loop ends as soon as either path sets that flag.
 */
package com.caldano.app.ui.screens

import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.caldano.app.data.extractors.ExtractedStream
import kotlin.jvm.internal.Ref

/** PlayerScreen — Player.Listener.onTracksChanged(tracks) { tryAutoSelect(...) }. */
internal class TrackAutoSelectListener(
    private val applied: Ref.BooleanRef,
    private val stream: ExtractedStream,
    private val exoPlayer: ExoPlayer,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        tryAutoSelect(applied, stream, exoPlayer)
    }
}
