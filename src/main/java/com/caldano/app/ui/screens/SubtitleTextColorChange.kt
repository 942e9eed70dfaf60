/*
 * Takes a colour value and hands onApply, the draft state and a SubtitleTextColorUpdate, which
 * replaces textColor, to updateSubtitleStyle.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import com.caldano.app.utils.SubtitleStylePrefs

internal class SubtitleTextColorChange (
private val                 onApply: (SubtitleStylePrefs) -> Unit,
                            private val draft: MutableState<SubtitleStylePrefs>

) : (Long) -> Unit {

    override fun invoke(value: Long) {

        updateSubtitleStyle(onApply, draft, SubtitleTextColorUpdate(value))

    }

}
