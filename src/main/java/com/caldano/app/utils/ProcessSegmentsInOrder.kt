/*
 * Downloads HLS segments in parallel and passes them to a consumer strictly in playlist order. A
 * fixed pool of IO workers claims indices from a shared counter, downloads and, if a key is given,
 * decrypts each segment, then stores it in a shared map keyed by index. The calling coroutine
 * takes indices from that map in sequence. The first error recorded in the shared failure slot
 * stops the workers and is rethrown to the caller.
 */
package com.caldano.app.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import com.caldano.app.utils.DownloadManager.HLS_CONCURRENCY
import com.caldano.app.utils.DownloadManager.HLS_MAX_BUFFERED

private suspend fun CoroutineScope.processSegmentsInOrder(
    total: Int,
    buffered: ConcurrentHashMap<Int, ByteArray>,
    consumer: suspend (ByteArray) -> Unit,
    progress: DownloadManager.ProgressState,
    consumed: AtomicInteger,
    failed: AtomicReference<Throwable>,
    next: AtomicInteger,
    playlist: DownloadManager.MediaPlaylist,
    task: DownloadTask,
    aesKey: ByteArray?,
    explicitIv: ByteArray?
) {
    // Workers fetch segments ahead of the consumer, holding back once HLS_MAX_BUFFERED segments are
    // pending.
    val jobs = (0 until HLS_CONCURRENCY).map {
        launch(Dispatchers.IO) {
            while (failed.get() == null) {
                ensureActive()
                // Back off while the map is full or the next index runs HLS_MAX_BUFFERED past the
                // consumer; for example, with a limit of 8 and 3 consumed, index 11 waits.
                if (buffered.size >= HLS_MAX_BUFFERED || next.get() >= consumed.get() + HLS_MAX_BUFFERED) {
                    delay(15)
                    continue
                }
                val index = next.get()
                if (index >= total) return@launch
                // Only one worker wins each index; a loser loops and retries with the newer value.
                if (!next.compareAndSet(index, index + 1)) continue
                try {
                    val segment = playlist.segments[index]
                    var segmentData = DownloadManager.downloadBytes(segment.first, segment.second, task)
                    if (aesKey != null) {
                        // Without an explicit IV, the IV comes from the media sequence plus the
                        // index, so index 2 at sequence 100 uses 102.
                        val iv = explicitIv ?: DownloadManager.defaultIv(playlist.mediaSequence + index)
                        segmentData = DownloadManager.decryptSegment(segmentData, aesKey, iv)
                    }
                    // Once any worker has failed, results are dropped instead of buffered.
                    if (failed.get() == null) {
                        buffered[index] = segmentData
                        progress.addDownloaded(segmentData.size.toLong())
                    }
                } catch (error: Throwable) {
                    // Only the first error is kept.
                    failed.compareAndSet(null, error)
                }
            }
        }
    }

    var expected = 0
    while (expected < total) {
        ensureActive()
        val ready = buffered.remove(expected)
        if (ready != null) {
            consumer(ready)
            progress.addDone()
            expected++
            consumed.set(expected)
        } else {
            // A missing segment with a recorded failure ends consumption rather than waiting
            // forever.
            failed.get()?.let { throw it }
            delay(15)
        }
    }

    // Joining before the final check surfaces errors raised after the last segment was consumed.
    jobs.forEach { it.join() }
    failed.get()?.let { throw it }
}
