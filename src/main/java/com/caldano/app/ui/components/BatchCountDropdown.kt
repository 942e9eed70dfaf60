/*
 * Shows a dropdown of batch sizes from one up to the number of playable episodes, and stores each
 * pick in the shared batch count state.
 */
package com.caldano.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class BatchCountDropdown(
    private val playableNumbers: List<Int>,
    private val batchCountState: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Coercing to at least 1 keeps one option when no episodes are playable: an empty list
        // gives [1], and five episodes give [1..5].
        val counts = (1..playableNumbers.size.coerceAtLeast(1)).toList()
        NumberDropdown(
            values = counts,
            selected = batchCountState.value,
            valueLabel = { count -> if (count == 1) "1 episode" else "$count episodes" },
            onSelect = remember {
                { count: Int -> batchCountState.value = count }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
