/*
 * Shows a dropdown of playable episode numbers for the batch start. Each pick also resets the
 * batch count to the number of episodes remaining from that start.
 */
package com.caldano.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class BatchStartDropdown(
    private val playableNumbers: List<Int>,
    private val batchStartState: MutableState<Int>,
    private val batchCountState: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The remaining count is the list size minus the pick's index, with a minimum of 1: with
        // episodes [3,4,5,6], picking 5 sets the count to 2.
        NumberDropdown(
            values = playableNumbers,
            selected = batchStartState.value,
            valueLabel = { episode -> "Episode $episode" },
            onSelect = { episode ->
                batchStartState.value = episode
                val maxRemaining = (playableNumbers.size - playableNumbers.indexOf(episode)).coerceAtLeast(1)
                batchCountState.value = maxRemaining
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
