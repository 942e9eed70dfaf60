/*
 * Resume record for one anime; timestamp defaults to the creation time in epoch milliseconds.
 */
package com.caldano.app.data.model

data class ContinueWatchingItem(
    val animeId: Int,
    val animeTitle: String,
    val poster: String?,
    val episodeNumber: Int,
    val embedUrl: String,
    val resumePositionMs: Long = 0L,
    val timestamp: Long = System.currentTimeMillis()
)
