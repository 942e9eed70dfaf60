/*
 * Hands each task from DownloadManager.channel to runDownload, one after another, in the order
 * received.
 */
package com.caldano.app.utils

private suspend fun processDownloadQueue() {
    for (task in DownloadManager.channel) {
        DownloadManager.runDownload(task)
    }
}
