/*
 * Copies a download task, replacing only its actualUrl with the stored string.
 */
package com.caldano.app.utils

private class ActualUrlTask(private val actual: String) : (DownloadTask) -> DownloadTask {
    override fun invoke(task: DownloadTask): DownloadTask = task.copy(actualUrl = actual)
}
