/*
 * Chooses an extractor for an embed URL and keeps successful results in a bounded, time-limited
 * map shared by all calls. extract checks the map first. It then tries MegaPlayExtractor for
 * matching URLs, and falls back to UniversalJsExtractor when that returns null or no pattern
 * matches. Only non-null results are stored.
 */
package com.caldano.app.data.extractors

import android.content.Context
import android.util.Log

/**
 * Routes stream URLs to the correct extractor based on embed domain.
 * Results are cached for [CACHE_TTL_MS] so revisiting the same episode
 * doesn't re-run the extraction. Cache is in-memory only.
 */
object ExtractorManager {
    private const val CACHE_TTL_MS = 30L * 60L * 1000L // 30 min
    private const val CACHE_MAX = 24

    // Access-ordered LRU map: embed URL -> (saved-at millis, stream)
    private val cache = object : LinkedHashMap<String, Pair<Long, ExtractedStream>>(16, 0.75f, true) {
        // The map is access-ordered, so when a 25th entry is added, the one dropped is the entry
        // least recently read or written.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, ExtractedStream>>): Boolean =
            size > CACHE_MAX
    }

    private fun cacheGet(embedUrl: String): ExtractedStream? {
        val entry = synchronized(cache) { cache[embedUrl] } ?: return null
        // Reads refresh the LRU order but not the saved-at time, so an entry saved at minute 0 and
        // read often still expires after minute 30.
        if (System.currentTimeMillis() - entry.first > CACHE_TTL_MS) {
            synchronized(cache) { cache.remove(embedUrl) }
            return null
        }
        return entry.second
    }

    private fun cachePut(embedUrl: String, stream: ExtractedStream) {
        synchronized(cache) { cache[embedUrl] = System.currentTimeMillis() to stream }
    }

    suspend fun extract(context: Context, embedUrl: String): ExtractedStream? {
        cacheGet(embedUrl)?.let {
            Log.d("ExtractorManager", "Cache hit for: $embedUrl")
            return it
        }

        Log.d("ExtractorManager", "Starting extraction for: $embedUrl")

        val result: ExtractedStream? = when {
            embedUrl.contains("/stream/") || embedUrl.contains("megaplay") || embedUrl.contains("vidtube") -> {
                Log.d("ExtractorManager", "Routing to MegaPlayExtractor")
                MegaPlayExtractor().extractStreamUrl(context, embedUrl)
            }
            else -> null
        } ?: run {
            Log.d("ExtractorManager", "Routing to UniversalJsExtractor (Fallback)")
            UniversalJsExtractor().extractStreamUrl(context, embedUrl)
        }

        // Null results are not stored, so a failed extraction runs again on the next call.
        if (result != null) cachePut(embedUrl, result)
        Log.d("ExtractorManager", "Final extracted URL: ${result?.videoUrl}")
        return result
    }
}
