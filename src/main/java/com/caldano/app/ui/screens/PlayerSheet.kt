/*
 * Five sheet kinds: quality, speed, subtitles, subtitle style, episodes.
 */
package com.caldano.app.ui.screens

internal enum class PlayerSheet {
    QUALITY, SPEED, SUBTITLES, SUBTITLE_STYLE, EPISODES
}
