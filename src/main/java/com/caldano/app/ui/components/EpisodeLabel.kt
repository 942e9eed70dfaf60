/*
 * Formats an episode number as a label; for example, 7 becomes "Episode 7".
 */
package com.caldano.app.ui.components

private object EpisodeLabel : (Int) -> String {
    override fun invoke(episode: Int): String = "Episode $episode"
}
