/*
 * Maps subtitle style prefs to a copy whose edgeType is the stored type, with other fields as they
 * were.
 */
package com.caldano.app.ui.screens

import com.caldano.app.utils.SubtitleStylePrefs

internal class SubtitleEdgeTypeUpdate (
    private val type: Int,
) : (SubtitleStylePrefs) -> SubtitleStylePrefs {
    override fun invoke(update: SubtitleStylePrefs): SubtitleStylePrefs {
        return update.copy(edgeType = type)
    }
}
