package com.caldano.app.ui.screens

import com.caldano.app.utils.SubtitleStylePrefs

/**
 * Returns a copy with only sizeFraction replaced; the input stays unchanged.
 */
internal class SubtitleTextSizeUpdate (

    private val size: Float

) : (SubtitleStylePrefs) -> SubtitleStylePrefs {

    override fun invoke(update: SubtitleStylePrefs): SubtitleStylePrefs {

        return update.copy(sizeFraction = size)

    }

}
