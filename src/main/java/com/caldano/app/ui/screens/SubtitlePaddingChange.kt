/*
 * Takes a Float and hands onApply, the draft state and a SubtitlePaddingUpdate, which replaces
 * bottomPadding, to updateSubtitleStyle.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import com.caldano.app.utils.SubtitleStylePrefs

internal class SubtitlePaddingChange (
private val                onApply: (SubtitleStylePrefs) -> Unit,
                           private val draft: MutableState<SubtitleStylePrefs>

) : (Float) -> Unit {

    override fun invoke(value: Float) {

        updateSubtitleStyle(onApply, draft, SubtitlePaddingUpdate(value))

    }

}
