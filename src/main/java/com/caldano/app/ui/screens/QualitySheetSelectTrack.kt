/*
 * Returns a click handler that pins video to a single track. It sets an override selecting only
 * trackIndex within group, which replaces any override of the same track type, then bumps
 * selectionVersion so readers recompose.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal fun qualitySheetSelectTrack(
    player: ExoPlayer,
    group: Tracks.Group,
    trackIndex: Int,
    selectionVersion: MutableState<Int>,
) = {
    player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex)))
        .build()
    selectionVersion.value = selectionVersion.value + 1
}
