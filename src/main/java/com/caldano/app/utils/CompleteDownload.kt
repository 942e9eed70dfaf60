/*
 * Builds the completed copy of a task: progress is forced to 1, byte counts come from the progress
 * state, and localPath is the final file's absolute path.
 */
package com.caldano.app.utils

import java.io.File

private class CompleteDownload(
    private val progress: DownloadManager.ProgressState,
    private val finalFile: File,
) : (DownloadTask) -> DownloadTask {
    /**
     * Clearing bundleDir and error and zeroing speed means a finished task keeps no earlier error
     * or bundle directory.
     */
    override fun invoke(task: DownloadTask): DownloadTask = task.copy(
        status = DownloadStatus.COMPLETED,
        progress = 1f,
        bytesDownloaded = progress.bytesDownloaded,
        totalBytes = progress.progressTotal,
        localPath = finalFile.absolutePath,
        bundleDir = null,
        speedBytesPerSec = 0L,
        error = null,
    )
}
