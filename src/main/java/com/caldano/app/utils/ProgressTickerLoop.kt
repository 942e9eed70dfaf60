/*
 * Suspending entry point that does nothing but run DownloadManager.progressTicker.
 */
package com.caldano.app.utils

private suspend fun runProgressTicker() {
    DownloadManager.progressTicker()
}
