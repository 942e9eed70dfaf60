package com.caldano.app.ui.screens

/**
 * Click handler: a null index with true turns subtitles off.
 */
private class SubtitleOffSelect (
private val                onSelect: (Int?, Boolean) -> Unit

) : () -> Unit {

    override fun invoke() {

        onSelect(null, true)

    }

}
