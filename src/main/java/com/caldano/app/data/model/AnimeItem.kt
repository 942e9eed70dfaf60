/*
 * Anime list entry; LibraryManager stores favorites of this type as JSON.
 */
package com.caldano.app.data.model

data class AnimeItem(
    val id: Int,
    val title: String,
    val poster: String?,
    val episodes: String?,
    val status: String?,
    val description: String? = null
)
