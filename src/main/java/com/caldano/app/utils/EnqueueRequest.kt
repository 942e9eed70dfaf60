/*
 * Carries one episode's number, optional title and embed URL.
 */
package com.caldano.app.utils

data class EnqueueRequest(
    val episodeNumber: Int,
    val episodeTitle: String?,
    val embedUrl: String
)
