/*
 * Each label and icon sits in an object with one invoke composable, and DownloadsScreenParts wraps
 * these in reusable lambdas for DownloadRow. The status icons share one size and each carries its
 * own description. The empty-state icon is larger and has no description.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldano.app.ui.components.accentOrange

// The fixed parts of the downloads screen: the two button labels and the status icons.

internal object DownloadsCancelLabel {
    @Composable
    fun invoke(rowScope: RowScope) {
        Text("Cancel", color = Color(0xFFB0B0B8))
    }
}

internal object DownloadsRetryLabel {
    @Composable
    fun invoke(rowScope: RowScope) {
        Text("Retry", color = accentOrange)
    }
}

internal object NoDownloadsIcon {
    @Composable
    fun invoke() {
        // The description is null because the icon is decorative: the "No downloads yet" text
        // under it carries the meaning.
        Icon(Icons.Filled.Download, null, Modifier.size(64.dp), Color(0xFF3A3A42))
    }
}

internal object CompletedStatusIcon {
    @Composable
    fun invoke() {
        // All status icons are 20dp, so the episode text beside them starts at the same offset in
        // every row.
        Icon(Icons.Filled.CheckCircle, "Completed", Modifier.size(20.dp), Color(0xFF4CAF50))
    }
}

internal object FailedStatusIcon {
    @Composable
    fun invoke() {
        Icon(Icons.Filled.Error, "Failed", Modifier.size(20.dp), Color(0xFFE57373))
    }
}

internal object QueuedStatusIcon {
    @Composable
    fun invoke() {
        Icon(Icons.Filled.Schedule, "Queued", Modifier.size(20.dp), Color(0xFF8E8E98))
    }
}

internal object DownloadingStatusIcon {
    @Composable
    fun invoke() {
        // A downloading row uses accentOrange, the same colour as its progress bar.
        Icon(Icons.Filled.Download, "Downloading", Modifier.size(20.dp), accentOrange)
    }
}
