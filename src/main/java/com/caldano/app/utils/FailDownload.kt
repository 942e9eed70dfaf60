/*
 * Copies a task as failed with zero speed, keeping its progress and byte counts.
 */
package com.caldano.app.utils

private class FailDownload(private val e: Throwable) : (DownloadTask) -> DownloadTask {
    /**
     * A null message falls back to the exception's simple class name, so error is always set.
     */
    override fun invoke(task: DownloadTask): DownloadTask = task.copy(
        status = DownloadStatus.FAILED,
        speedBytesPerSec = 0L,
        error = e.message ?: e.javaClass.simpleName,
    )
}
