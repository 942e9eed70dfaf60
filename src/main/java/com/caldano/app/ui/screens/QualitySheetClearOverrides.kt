/*
 * Returns a click handler that removes every manual video-track override, leaving video choice to
 * the player's track selector. It then bumps selectionVersion so state that reads the counter
 * recomposes.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal fun qualitySheetClearOverrides(
    player: ExoPlayer,
    selectionVersion: MutableState<Int>,
) = {
    player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        .build()
    selectionVersion.value = selectionVersion.value + 1
}
