/*
 * Records an episode number n with nullable sub and dub strings, where dub defaults to null when
 * omitted.
 */
package com.caldano.app.data.model

data class EpisodeSnapshot(val n: Int, val sub: String?, val dub: String? = null)
