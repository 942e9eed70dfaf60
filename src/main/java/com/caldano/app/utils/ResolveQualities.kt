/*
 * Lists the quality labels of an embed's HLS master playlist, returning an empty list when the
 * context, extraction, fetch or variant check fails.
 */
package com.caldano.app.utils

import com.caldano.app.data.extractors.ExtractorManager

private suspend fun resolveQualities(embedUrl: String): List<String> {
    val context = DownloadManager.appContext ?: return emptyList()
    val resolved = ExtractorManager.extract(context, embedUrl) ?: return emptyList()
    val videoUrl = resolved.videoUrl
    if (!videoUrl.contains(".m3u8", ignoreCase = true)) return emptyList()
    val text = runCatching { DownloadManager.fetchText(videoUrl, embedUrl) }.getOrElse { return emptyList() }
    if (!text.contains("#EXT-X-STREAM-INF")) return emptyList()
    val qualities = DownloadManager.parseVariants(text, videoUrl)
        .mapNotNull(DownloadManager::variantLabel)
        .distinct()
    // Sorts by number without the trailing p, highest first; non-numeric labels rank -1 and go
    // last.
    return qualities.sortedByDescending { it.removeSuffix("p").toIntOrNull() ?: -1 }
}
