/*
 * Callback that switches batch mode on by setting the shared state to true.
 */
package com.caldano.app.ui.components

import androidx.compose.runtime.MutableState

private class EnableBatchMode(
    private val batchModeState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        batchModeState.value = true
    }
}
