/*
 * Describes subtitle appearance, converts it to a Media3 caption style and round-trips through a
 * pipe-separated string. Colors are Long so ARGB literals like 0xFFFFFFFF fit, then are narrowed
 * with toInt.
 */
package com.caldano.app.utils

import android.graphics.Typeface

import androidx.media3.ui.CaptionStyleCompat

data class SubtitleStylePrefs(
    val sizeFraction: Float = 0.06f,    // fraction; default 6%
    val bottomPadding: Float = 0.08f,   // fraction; default 8%
    val textColor: Long = 0xFFFFFFFF,
    val bgColor: Long = 0x00000000,     // transparent
    val edgeType: Int = CaptionStyleCompat.EDGE_TYPE_OUTLINE,
    val edgeColor: Long = 0xFF000000,   // black outline
    val font: Int = 0                   // 0=default 1=sans 2=serif 3=mono
) {
    fun toCaptionStyle(): CaptionStyleCompat {
        val tf = when (font) {
            1 -> Typeface.SANS_SERIF
            2 -> Typeface.SERIF
            3 -> Typeface.MONOSPACE
            else -> Typeface.DEFAULT
        }
        // bgColor fills both the background and window colors; the size and padding fractions are
        // not used here.
        return CaptionStyleCompat(
            textColor.toInt(),
            bgColor.toInt(),
            bgColor.toInt(),
            edgeType,
            edgeColor.toInt(),
            tf
        )
    }

    /**
     * Field order must match deserialize's indices; the defaults give
     * 0.06|0.08|4294967295|0|1|4278190080|0.
     */
    fun serialize(): String = listOf(
        sizeFraction, bottomPadding, textColor, bgColor, edgeType, edgeColor, font
    ).joinToString("|")

    companion object {
        fun deserialize(s: String?): SubtitleStylePrefs {
            if (s.isNullOrBlank()) return SubtitleStylePrefs()
            val p = s.split("|")
            return try {
                // Sizes are clamped, so a stored size of 0.5 becomes 0.15, while colors, edge type
                // and font are unchecked.
                SubtitleStylePrefs(
                    sizeFraction = p[0].toFloat().coerceIn(0.03f, 0.15f),
                    bottomPadding = p[1].toFloat().coerceIn(0f, 0.25f),
                    textColor = p[2].toLong(),
                    bgColor = p[3].toLong(),
                    edgeType = p[4].toInt(),
                    edgeColor = p[5].toLong(),
                    font = p[6].toInt()
                )
            } catch (_: Exception) {
                // Too few fields or any unparsable number resets every field, not just the bad
                // one.
                SubtitleStylePrefs()
            }
        }
    }
}
