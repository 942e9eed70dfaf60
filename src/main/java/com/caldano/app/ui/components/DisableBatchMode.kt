/*
 * Callback that switches batch mode off by setting the shared state to false.
 */
package com.caldano.app.ui.components

import androidx.compose.runtime.MutableState

private class DisableBatchMode(
    private val batchModeState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        batchModeState.value = false
    }
}
