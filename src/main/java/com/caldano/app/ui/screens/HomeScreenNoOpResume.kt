/*
 * Empty resume callback that accepts a nullable URL, title and episode.
 */
package com.caldano.app.ui.screens

private object HomeScreenNoOpResume : (Int, String?, String?, Int?, Long) -> Unit {
    override fun invoke(animeId: Int, embedUrl: String?, animeTitle: String?, episodeNumber: Int?, resumePositionMs: Long) {}
}
