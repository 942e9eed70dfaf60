/*
 * A one-argument function object: given any style preferences, it returns them with the font field
 * set to the value captured at construction.
 */
package com.caldano.app.ui.screens

import com.caldano.app.utils.SubtitleStylePrefs

/**
 * Returns a copy with only font replaced; the input stays unchanged.
 */
internal class SubtitleFontUpdate (

    private val font: Int

) : (SubtitleStylePrefs) -> SubtitleStylePrefs {

    override fun invoke(update: SubtitleStylePrefs): SubtitleStylePrefs {

        return update.copy(font = font)

    }

}
