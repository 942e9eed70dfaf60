/*
 * Pairs a resolved video URL with its subtitle tracks, empty by default.
 */
package com.caldano.app.data.extractors

data class ExtractedStream(
    val videoUrl: String,
    val subtitles: List<SubtitleTrack> = emptyList()
)
