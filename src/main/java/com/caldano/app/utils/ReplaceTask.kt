/*
 * Function that ignores its input task and returns the stored replacement.
 */
package com.caldano.app.utils

private class ReplaceTask(private val updated: DownloadTask) : (DownloadTask) -> DownloadTask {
    override fun invoke(it: DownloadTask) = updated
}
