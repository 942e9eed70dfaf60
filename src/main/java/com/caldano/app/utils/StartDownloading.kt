/*
 * Moves a task copy to downloading: progress, both byte counts and speed are zeroed and error is
 * cleared, while other fields such as localPath stay.
 */
package com.caldano.app.utils

private object StartDownloading : (DownloadTask) -> DownloadTask {
    override fun invoke(task: DownloadTask): DownloadTask =
        task.copy(
            status = DownloadStatus.DOWNLOADING,
            progress = 0f,
            bytesDownloaded = 0L,
            totalBytes = 0L,
            speedBytesPerSec = 0L,
            error = null,
        )
}
