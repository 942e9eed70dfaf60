package com.caldano.app.ui.screens

import com.caldano.app.utils.SubtitleStylePrefs

/**
 * Returns a copy with only fontWeight replaced; the input stays unchanged.
 */
internal class SubtitleFontWeightUpdate (

    private val weight: Int

) : (SubtitleStylePrefs) -> SubtitleStylePrefs {

    override fun invoke(update: SubtitleStylePrefs): SubtitleStylePrefs {

        return update.copy(font = weight)

    }

}
