/*
 * Basic anime details: numeric id, title, optional poster and description.
 */
package com.caldano.app.data.model

data class AnimeInfo(
    val id: Int,
    val title: String,
    val poster: String?,
    val description: String?
)
