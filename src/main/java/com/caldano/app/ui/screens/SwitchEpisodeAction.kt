package com.caldano.app.ui.screens

import com.caldano.app.data.model.EpisodeSnapshot

/**
 * PortraitPlayerContent — click action of an episode entry that passes its
 * snapshot to `onSwitchEpisode`.
 */
internal class SwitchEpisodeAction(
    private val onSwitchEpisode: (EpisodeSnapshot) -> Unit,
    private val snap: EpisodeSnapshot,
) : () -> Unit {
    /**
     * The snapshot is bound at construction, so each entry switches to its own episode.
     */
    override fun invoke() = onSwitchEpisode(snap)
}
