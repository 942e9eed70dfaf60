/*
 * Immutable record of one episode download. Request details are required, while local path,
 * resolved quality and URL, status, progress and byte counters default to null, zero or QUEUED,
 * and createdAt defaults to creation time in epoch milliseconds.
 */
package com.caldano.app.utils

data class DownloadTask(
    val id: String,
    val animeId: Int,
    val animeTitle: String,
    val poster: String?,
    val episodeNumber: Int,
    val episodeTitle: String?,
    val audioType: String,
    val quality: String,
    val subtitlesEnabled: Boolean,
    val embedUrl: String,
    val localPath: String? = null,
    val bundleDir: String? = null,
    val actualQuality: String? = null,
    val actualUrl: String? = null,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val progress: Float = 0f,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L,
    val speedBytesPerSec: Long = 0L,
    val error: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
