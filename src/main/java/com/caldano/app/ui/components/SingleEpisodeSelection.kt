/*
 * Callback that stores the chosen episode number in the shared single-episode selection state.
 */
package com.caldano.app.ui.components

import androidx.compose.runtime.MutableState

private class SingleEpisodeSelection(
    private val singleEpisodeState: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(episode: Int) {
        singleEpisodeState.value = episode
    }
}
