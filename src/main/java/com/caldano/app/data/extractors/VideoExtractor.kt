/*
 * Contract for turning an embed page address into a playable stream.
 */
package com.caldano.app.data.extractors

import android.content.Context

interface VideoExtractor {
    suspend fun extractStreamUrl(context: Context, embedUrl: String): ExtractedStream?
}
