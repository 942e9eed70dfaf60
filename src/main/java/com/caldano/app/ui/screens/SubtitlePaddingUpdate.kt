/*
 * Maps subtitle style prefs to a copy whose bottomPadding is the stored padding, with other fields
 * unchanged.
 */
package com.caldano.app.ui.screens

import com.caldano.app.utils.SubtitleStylePrefs

internal class SubtitlePaddingUpdate (

    private val padding: Float

) : (SubtitleStylePrefs) -> SubtitleStylePrefs {

    override fun invoke(update: SubtitleStylePrefs): SubtitleStylePrefs {

        return update.copy(bottomPadding = padding)

    }

}
