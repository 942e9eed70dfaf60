/*
 * No-argument handler for one fixed edge type: each call hands onApply, the draft state and a
 * SubtitleEdgeTypeUpdate for type to updateSubtitleStyle.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import com.caldano.app.utils.SubtitleStylePrefs

internal class SubtitleEdgeTypeSelect (
    private val type: Int,
    private val onApply: (SubtitleStylePrefs) -> Unit,
    private val draft: MutableState<SubtitleStylePrefs>,
) : () -> Unit {
    override fun invoke() {
        updateSubtitleStyle(onApply, draft, SubtitleEdgeTypeUpdate(type))
    }
}
