/*
 * Holds one episode's number with a title and embed link that may both be null.
 */
package com.caldano.app.data.model

data class EpisodeItem(val number: Int, val title: String?, val embed_url: EmbedUrl?)
