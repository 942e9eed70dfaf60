/*
 * Retries tryAutoSelect every 150 ms for at most 60 rounds (about 9 s). Checking the shared flag
 * first lets it stop early when the track listener has already succeeded.
 */
package com.caldano.app.ui.screens

import androidx.media3.exoplayer.ExoPlayer
import com.caldano.app.data.extractors.ExtractedStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** PlayerScreen — poll up to 9 s for tracks to populate. */
internal suspend fun pollAutoSelect(applied: Ref.BooleanRef, stream: ExtractedStream, exoPlayer: ExoPlayer) {
    repeat(60) {
        if (applied.element) return
        tryAutoSelect(applied, stream, exoPlayer)
        if (applied.element) return
        delay(150)
    }
}
