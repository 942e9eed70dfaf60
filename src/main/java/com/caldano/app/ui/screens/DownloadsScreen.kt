/*
 * The screen observes DownloadManager.tasks. An empty list shows a centred placeholder. Otherwise
 * tasks are grouped by anime into a tappable header followed by one row per episode. Each row
 * derives its icon, action button, delete icon and detail line from the task's status. Cancel,
 * retry and delete call DownloadManager directly, and the screen only redraws when the tasks flow
 * emits the changed list.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldano.app.ui.components.AppTopBar
import com.caldano.app.ui.components.SectionHeader
import com.caldano.app.ui.components.accentOrange
import com.caldano.app.ui.components.rowBg
import com.caldano.app.utils.DownloadManager
import com.caldano.app.utils.DownloadStatus
import com.caldano.app.utils.DownloadTask

/** The download tasks grouped by title, each with its state and actions. */
@Composable
fun DownloadsScreen(onOpenDetails: (id: Int, title: String, poster: String?) -> Unit) {
    // Collected as Compose state, so every emission of the flow recomposes the list.
    val tasks by DownloadManager.tasks.collectAsState()
    Scaffold(topBar = { AppTopBar("Downloads") }) { padding ->
        if (tasks.isEmpty()) {
            Column(
                Modifier.padding(padding).fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                DownloadsScreenParts.emptyIcon()
                Spacer(Modifier.height(12.dp))
                Text("No downloads yet", color = Color(0xFF8E8E98))
            }
            // Returning from the Scaffold content ends it here, so the list below is never
            // composed for an empty task list.
            return@Scaffold
        }
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // groupBy keeps the order in which each anime first appears, and the header takes its
            // title and poster from that group's first task. Lazy keys must be unique across all
            // items, and grouping guarantees one header key per animeId.
            tasks.groupBy { it.animeId }.forEach { (_, group) ->
                val first = group.first()
                item(key = "title_${first.animeId}") {
                    SectionHeader(
                        first.animeTitle,
                        Modifier.clickable { onOpenDetails(first.animeId, first.animeTitle, first.poster) }
                    )
                }
                // Rows are ordered by episode number within the group, so tasks for episodes 3, 1
                // and 2 show as 1, 2, 3. Keying by task id lets a row keep its identity as its
                // status changes.
                items(group.sortedBy { it.episodeNumber }, key = { it.id }) { task -> DownloadRow(task) }
            }
        }
    }
}

@Composable
private fun DownloadRow(task: DownloadTask) {
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(rowBg)
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // CANCELED shares the failed icon. The when covers every status, so a new status value
            // will not compile until it is handled here.
            when (task.status) {
                DownloadStatus.COMPLETED -> DownloadsScreenParts.completedIcon()
                DownloadStatus.FAILED, DownloadStatus.CANCELED -> DownloadsScreenParts.failedIcon()
                DownloadStatus.QUEUED -> DownloadsScreenParts.queuedIcon()
                DownloadStatus.DOWNLOADING -> DownloadsScreenParts.downloadingIcon()
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Episode ${task.episodeNumber}", fontWeight = FontWeight.SemiBold)
                // The actual quality wins when it is known, and the requested quality is shown
                // otherwise.
                Text(
                    "${task.audioType} · ${task.actualQuality ?: task.quality} · ${statusLabel(task)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFFB0B0B8)
                )
            }
            // Queued and downloading rows offer Cancel, failed or cancelled rows offer Retry, and
            // completed rows offer neither.
            when (task.status) {
                DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING ->
                    TextButton(onClick = { DownloadManager.cancel(task.id) }, content = DownloadsScreenParts.cancelLabel)
                DownloadStatus.FAILED, DownloadStatus.CANCELED ->
                    TextButton(onClick = { DownloadManager.retry(task) }, content = DownloadsScreenParts.retryLabel)
                DownloadStatus.COMPLETED -> {}
            }
            // Every row can be deleted; only the icon lambda changes with status.
            IconButton(
                onClick = { DownloadManager.delete(task) },
                content = if (task.status == DownloadStatus.COMPLETED) DownloadsScreenParts.deleteCompletedIcon
                else DownloadsScreenParts.deleteIcon
            )
        }
        // Speed and bytes show only while downloading; a completed row shows its total size
        // instead.
        if (task.status == DownloadStatus.DOWNLOADING) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { task.progress },
                modifier = Modifier.fillMaxWidth(),
                color = accentOrange
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "${(task.progress * 100).toInt()}% · ${DownloadManager.formatSpeed(task.speedBytesPerSec)} · ${DownloadManager.formatBytes(task.bytesDownloaded)}",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFFB0B0B8)
            )
        } else if (task.status == DownloadStatus.COMPLETED) {
            Text(
                DownloadManager.formatBytes(task.totalBytes),
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFFB0B0B8)
            )
        }
    }
}

/**
 * A failed task with no error text reads "Failed: unknown error".
 */
private fun statusLabel(task: DownloadTask): String = when (task.status) {
    DownloadStatus.QUEUED -> "Queued"
    DownloadStatus.DOWNLOADING -> "Downloading"
    DownloadStatus.COMPLETED -> "Completed"
    DownloadStatus.FAILED -> "Failed: ${task.error ?: "unknown error"}"
    DownloadStatus.CANCELED -> "Cancelled"
}
