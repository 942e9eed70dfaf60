package com.caldano.app.ui.screens

import com.caldano.app.utils.SubtitleStylePrefs

/**
 * Returns a copy with only edgeColor replaced; the input stays unchanged.
 */
internal class SubtitleOutlineColorUpdate (

    private val color: Long

) : (SubtitleStylePrefs) -> SubtitleStylePrefs {

    override fun invoke(update: SubtitleStylePrefs): SubtitleStylePrefs {

        return update.copy(edgeColor = color)

    }

}
