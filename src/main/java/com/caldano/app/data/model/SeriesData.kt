/*
 * Bundles a series' AnimeInfo with its EpisodeItem list, and either may be null.
 */
package com.caldano.app.data.model

data class SeriesData(val anime: AnimeInfo?, val episodes: List<EpisodeItem>?)
