/*
 * Resolves a stream embed page into a playable video URL and a subtitle list, using two blocking
 * HTTP calls on the IO dispatcher. The embed page is fetched first to find a file ID. That ID and
 * the sub/dub type form a sources query, and its JSON gives the file and tracks. Any failure or
 * missing file yields null, which ExtractorManager takes as the cue to try UniversalJsExtractor.
 */
package com.caldano.app.data.extractors

import android.content.Context
import android.util.Log
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MegaPlayExtractor : VideoExtractor {

    private val client = OkHttpClient()

    override suspend fun extractStreamUrl(
        context: Context,
        embedUrl: String
    ): ExtractedStream? = withContext(Dispatchers.IO) {
        try {
            val baseUrl = embedUrl.substringBefore("/stream/")
            // The last path segment becomes the type, e.g. ".../stream/123/dub" gives "dub". A URL
            // ending in "/" or in the ID itself gives "sub".
            val type = embedUrl.substringAfterLast("/").takeIf { it == "sub" || it == "dub" } ?: "sub"

            val embedRequest = Request.Builder()
                .url(embedUrl)
                .header("Referer", "https://anikototv.to/")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Mobile Safari/537.36")
                .build()

            val embedHtml = client.newCall(embedRequest).execute().use { it.body?.string() } ?: return@withContext null

            // A numeric data-id found in the page wins; otherwise the ID is taken from the URL
            // path.
            var fileId = parseDataId(embedHtml)
            if (fileId == null) {
                val lastPathSegment = embedUrl.substringAfterLast("/")
                // With a trailing type, the ID is the segment before it: ".../123/dub" splits into
                // [..., "123", "dub"] and yields "123".
                fileId = if (lastPathSegment == "sub" || lastPathSegment == "dub") {
                    val segments = embedUrl.split("/")
                    segments[segments.size - 2]
                } else {
                    lastPathSegment
                }
            }

            Log.d("MegaPlayExtractor", "Resolved file ID: $fileId (type=$type) from $embedUrl")

            val sourcesUrl = "$baseUrl/stream/getSourcesNew?id=$fileId&type=$type"
            Log.d("MegaPlayExtractor", "Hitting sources URL: $sourcesUrl")

            val sourcesRequest = Request.Builder()
                .url(sourcesUrl)
                .header("X-Requested-With", "XMLHttpRequest")
                .header("Referer", embedUrl)
                .header("Origin", baseUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                .build()

            val sourcesBody = client.newCall(sourcesRequest).execute().use { it.body?.string() } ?: return@withContext null
            val sourcesJson = JSONObject(sourcesBody)
            // optString returns an empty string for an absent key, so the check below covers both
            // a missing sources object and a missing file.
            val filePath: String? = sourcesJson.optJSONObject("sources")?.optString("file")

            if (filePath.isNullOrEmpty()) {
                Log.d("MegaPlayExtractor", "No file in sources, falling back to UniversalJsExtractor...")
                return@withContext null
            }

            val subtitles = mutableListOf<SubtitleTrack>()
            sourcesJson.optJSONArray("tracks")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects or that have an empty file are skipped; a
                    // missing label becomes "Subtitle".
                    val track = arr.optJSONObject(i) ?: continue
                    val file = track.optString("file")
                    if (file.isEmpty()) continue
                    subtitles.add(
                        SubtitleTrack(
                            url = file,
                            label = track.optString("label", "Subtitle"),
                            default = track.optBoolean("default", false)
                        )
                    )
                }
            }

            Log.d("MegaPlayExtractor", "Found stream: $filePath subtitles=${subtitles.size}")
            return@withContext ExtractedStream(filePath, subtitles)
        } catch (e: Exception) {
            Log.e("MegaPlayExtractor", "Error extracting stream", e)
            return@withContext null
        }
    }

    private fun parseDataId(html: String): String? {
        try {
            // Only the first data-id made of digits alone is taken.
            val matcher = Pattern.compile("data-id=\"([0-9]+)\"").matcher(html)
            if (matcher.find()) {
                return matcher.group(1)
            }
        } catch (e: Exception) {
            // Ignore
        }
        return null
    }
}
