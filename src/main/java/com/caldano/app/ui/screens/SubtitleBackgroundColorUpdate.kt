package com.caldano.app.ui.screens

import com.caldano.app.utils.SubtitleStylePrefs

/**
 * Returns a copy with only bgColor replaced; the input stays unchanged.
 */
internal class SubtitleBackgroundColorUpdate (

    private val color: Long

) : (SubtitleStylePrefs) -> SubtitleStylePrefs {

    override fun invoke(update: SubtitleStylePrefs): SubtitleStylePrefs {

        return update.copy(bgColor = color)

    }

}
