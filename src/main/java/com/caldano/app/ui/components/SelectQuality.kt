/*
 * Callback bound to one quality label, which it writes into the shared quality state when invoked.
 */
package com.caldano.app.ui.components

import androidx.compose.runtime.MutableState

private class SelectQuality(
    private val quality: String,
    private val qualityState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        qualityState.value = quality
    }
}
