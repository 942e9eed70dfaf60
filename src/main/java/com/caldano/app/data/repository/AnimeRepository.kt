/*
 * Wraps two calls on the shared AnikotoApi client in Kotlin Result values and runs each call on
 * the IO dispatcher. Both methods follow the same path: call the endpoint, treat a response whose
 * ok flag is false as a failure, and return the response otherwise. Host-resolution and connection
 * errors become one "No Internet Connection" failure, and any other exception is passed through
 * unchanged, so callers inspect the Result instead of catching.
 */
package com.caldano.app.data.repository

import com.caldano.app.data.api.AnikotoApi
import com.caldano.app.data.api.ApiClient
import com.caldano.app.data.model.RecentAnimeResponse
import com.caldano.app.data.model.SeriesResponse
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AnimeRepository {
    /**
     * Every instance uses the single client exposed by ApiClient.
     */
    private val api: AnikotoApi = ApiClient.anikotoApi

    /**
     * The page defaults to 1, and each request asks for 20 items per page.
     */
    suspend fun getRecentAnime(page: Int = 1): Result<RecentAnimeResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.getRecentAnime(page = page, perPage = 20)
                // A response that parses but carries ok=false still counts as a failure.
                if (response.ok) {
                    Result.success(response)
                } else {
                    Result.failure(Exception("API returned ok=false"))
                }
            } catch (e: Exception) {
                // Matches on either the exception type or its message text, so a different
                // exception whose message contains "Failed to connect" also becomes "No Internet
                // Connection".
                if (e is UnknownHostException || (e.message?.contains("Unable to resolve host") == true) || (e.message?.contains("Failed to connect") == true)) {
                    Result.failure(Exception("No Internet Connection"))
                } else {
                    Result.failure(e)
                }
            }
        }
    }

    /**
     * Same flow as getRecentAnime, keyed by series id, with no paging.
     */
    suspend fun getSeriesInfo(id: Int): Result<SeriesResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.getSeries(id)
                if (response.ok) {
                    Result.success(response)
                } else {
                    Result.failure(Exception("API returned ok=false"))
                }
            } catch (e: Exception) {
                if (e is UnknownHostException || (e.message?.contains("Unable to resolve host") == true) || (e.message?.contains("Failed to connect") == true)) {
                    Result.failure(Exception("No Internet Connection"))
                } else {
                    Result.failure(e)
                }
            }
        }
    }
}
