/*
 * Holds one subtitle file's address, display label and default flag.
 */
package com.caldano.app.data.extractors

data class SubtitleTrack(
    val url: String,
    val label: String,
    val default: Boolean = false
)
