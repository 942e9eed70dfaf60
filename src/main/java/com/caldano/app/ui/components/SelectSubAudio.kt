/*
 * Callback that sets the shared audio type state to the fixed value "Sub".
 */
package com.caldano.app.ui.components

import androidx.compose.runtime.MutableState

private class SelectSubAudio(
    private val audioTypeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        audioTypeState.value = "Sub"
    }
}
