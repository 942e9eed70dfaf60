/*
 * Pairs an ok flag with a non-null list of AnimeItem entries.
 */
package com.caldano.app.data.model

data class RecentAnimeResponse(val ok: Boolean, val data: List<AnimeItem>)
