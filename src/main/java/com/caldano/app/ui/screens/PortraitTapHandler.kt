/*
 * On a tap while playing, the controls are toggled; while paused, the tap toggles playback
 * instead. The tap offset is ignored.
 */
package com.caldano.app.ui.screens

import androidx.compose.ui.geometry.Offset

/** PortraitPlayerContent — tap on the video. */
internal class PortraitTapHandler(
    private val isPlaying: Boolean,
    private val onToggleControls: () -> Unit,
    private val onTogglePlay: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (isPlaying) onToggleControls() else onTogglePlay()
    }
}
