/*
 * A no-argument callable that replaces the subtitle style draft with a default-constructed
 * SubtitleStylePrefs and passes that same value to onApply.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import com.caldano.app.utils.SubtitleStylePrefs

internal class ResetSubtitleStyleAction(
    private val onApply: (SubtitleStylePrefs) -> Unit,
    private val draftState: MutableState<SubtitleStylePrefs>
) : () -> Unit {
    override fun invoke() {
        draftState.value = SubtitleStylePrefs()
        onApply(draftState.value)
    }
}
