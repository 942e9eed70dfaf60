/*
 * Callback that sets the shared audio type state to the fixed value "Dub".
 */
package com.caldano.app.ui.components

import androidx.compose.runtime.MutableState

private class SelectDubAudio(
    private val audioTypeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        audioTypeState.value = "Dub"
    }
}
