/*
 * Implements the no-argument function type, so an instance can be passed directly wherever a click
 * lambda is expected. Each call builds a fresh SubtitleFontUpdate for its font.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import com.caldano.app.utils.SubtitleStylePrefs

/**
 * Click handler that applies its fixed font through updateSubtitleStyle, using the draft
 * and onApply.
 */
internal class SubtitleFontSelect (
private val                    font: Int,
                               private val onApply: (SubtitleStylePrefs) -> Unit,
                               private val draft: MutableState<SubtitleStylePrefs>

) : () -> Unit {

    override fun invoke() {

        updateSubtitleStyle(onApply, draft, SubtitleFontUpdate(font))

    }

}
