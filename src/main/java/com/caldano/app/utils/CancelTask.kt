/*
 * Copies a task as canceled, zeroing progress and speed while keeping every other field.
 */
package com.caldano.app.utils

private object CancelTask : (DownloadTask) -> DownloadTask {
    override fun invoke(task: DownloadTask): DownloadTask =
        task.copy(status = DownloadStatus.CANCELED, progress = 0f, speedBytesPerSec = 0L)
}
