/*
 * Declares suspend Retrofit endpoints for paged recent anime and for one series by numeric ID,
 * each returning its response model.
 */
package com.caldano.app.data.api

import com.caldano.app.data.model.RecentAnimeResponse
import com.caldano.app.data.model.SeriesResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface AnikotoApi {
    @GET("recent-anime")
    suspend fun getRecentAnime(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20
    ): RecentAnimeResponse

    @GET("series/{id}")
    suspend fun getSeries(
        @Path("id") id: Int
    ): SeriesResponse
}
