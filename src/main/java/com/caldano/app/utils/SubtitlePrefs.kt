/*
 * Persists one subtitle style as a single serialized string under a fixed key in private shared
 * preferences.
 */
package com.caldano.app.utils

import android.content.Context

object SubtitlePrefs {
    private const val PREFS_NAME = "caldano_subtitles"
    private const val KEY = "style"

    fun load(context: Context): SubtitleStylePrefs {
        return try {
            val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            SubtitleStylePrefs.deserialize(p.getString(KEY, null))
        } catch (e: Exception) {
            SubtitleStylePrefs()
        }
    }

    fun save(context: Context, prefs: SubtitleStylePrefs) {
        try {
            val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Errors are swallowed, so a failed save leaves the stored value unchanged.
            p.edit().putString(KEY, prefs.serialize()).apply()
        } catch (_: Exception) {}
    }
}
