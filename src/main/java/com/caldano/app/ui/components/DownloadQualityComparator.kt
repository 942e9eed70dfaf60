package com.caldano.app.ui.components

// Orders quality labels such as "1080p" from highest to lowest; unparsable labels go last.
private class DownloadQualityComparator : Comparator<String> {
    /**
     * Second is compared against first, so "1080p" sorts before "720p".
     */
    override fun compare(first: String, second: String): Int =
        compareValues(
            second.removeSuffix("p").toIntOrNull() ?: -1,
            first.removeSuffix("p").toIntOrNull() ?: -1,
        )
}
