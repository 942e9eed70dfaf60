/*
 * Shows a full-width dropdown of the playable episode numbers, labelled "Episode N", and writes
 * the picked number into the shared singleEpisode state.
 */
package com.caldano.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Dropdown to pick which single episode to download. */
@Composable
internal fun DownloadDialogSingleEpisodeDropdown(
    playableNumbers: List<Int>,
    singleEpisode: MutableState<Int>,
) {
    // Remembered so the same callback instance is passed to NumberDropdown on every recomposition.
    val onSelect = remember { { number: Int -> singleEpisode.value = number } }
    NumberDropdown(
        playableNumbers,
        singleEpisode.value,
        { "Episode $it" },
        onSelect,
        Modifier.fillMaxWidth(),
    )
}
