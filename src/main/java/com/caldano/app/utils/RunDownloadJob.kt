/*
 * Runs one download. On cancellation it marks the task canceled with zeroed progress and saves
 * state. It then deletes the task's work directory and rethrows.
 */
package com.caldano.app.utils

import java.util.concurrent.CancellationException

private suspend fun runDownloadJob(task: DownloadTask) {
    try {
        DownloadManager.downloadOne(task)
    } catch (cancel: CancellationException) {
        DownloadManager.updateTask(task.id) {
            it.copy(status = DownloadStatus.CANCELED, progress = 0f, speedBytesPerSec = 0L)
        }
        DownloadManager.persist()
        DownloadManager.workDirs.remove(task.id)?.deleteRecursively()
        throw cancel
    }
}
