/*
 * Lambda wrappers around the label and icon objects of the downloads screen. DownloadRow hands the
 * labels to TextButton content, the delete icons to IconButton content, and calls the status icons
 * directly.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once here, so callers reuse the same instance across recompositions
 * instead of allocating new ones.
 */
internal object DownloadsScreenParts {
    /**
     * Only the first two take a RowScope receiver and forward it; the rest take none.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        DownloadsCancelLabel.invoke(this)
    }

    /**
     * Passes its own RowScope receiver as DownloadsRetryLabel's argument.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        DownloadsRetryLabel.invoke(this)
    }

    internal val emptyIcon: @Composable () -> Unit = {
        NoDownloadsIcon.invoke()
    }

    internal val completedIcon: @Composable () -> Unit = {
        CompletedStatusIcon.invoke()
    }

    internal val failedIcon: @Composable () -> Unit = {
        FailedStatusIcon.invoke()
    }

    internal val queuedIcon: @Composable () -> Unit = {
        QueuedStatusIcon.invoke()
    }

    internal val downloadingIcon: @Composable () -> Unit = {
        DownloadingStatusIcon.invoke()
    }

    /**
     * The two delete lambdas draw identical icons; DownloadRow picks one by whether the task is
     * COMPLETED.
     */
    internal val deleteCompletedIcon: @Composable () -> Unit = {
        DeleteCompletedDownloadIcon.invoke()
    }

    internal val deleteIcon: @Composable () -> Unit = {
        DeleteDownloadIcon.invoke()
    }
}
