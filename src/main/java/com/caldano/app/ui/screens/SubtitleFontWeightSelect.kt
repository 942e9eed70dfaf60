package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import com.caldano.app.utils.SubtitleStylePrefs

/**
 * Click handler that applies its fixed font weight through updateSubtitleStyle, using the draft
 * and onApply.
 */
internal class SubtitleFontWeightSelect (
private val                    weight: Int,
                               private val onApply: (SubtitleStylePrefs) -> Unit,
                               private val draft: MutableState<SubtitleStylePrefs>

) : () -> Unit {

    override fun invoke() {

        updateSubtitleStyle(onApply, draft, SubtitleFontWeightUpdate(weight))

    }

}
