package com.caldano.app.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import com.caldano.app.DownloadService
import com.caldano.app.data.extractors.ExtractedStream
import com.caldano.app.data.extractors.ExtractorManager
import com.caldano.app.data.extractors.SubtitleTrack
import com.caldano.app.utils.remux.TsToMkvRemuxer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object DownloadManager {

    private const val UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Mobile Safari/537.36"
    // Parallel segment downloads.
    internal const val HLS_CONCURRENCY = 4
    // How far segment fetching may run ahead of the in-order writer.
    internal const val HLS_MAX_BUFFERED = 16

    internal var appContext: Context? = null
    private var prefs: SharedPreferences? = null

    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Queued tasks; the consumer in init() runs them one at a time.
    internal val channel = Channel<DownloadTask>(Channel.UNLIMITED)

    // Both maps are written by the download threads and read by cancel()/delete() on the UI thread.
    private val jobs = ConcurrentHashMap<String, Job>()
    // Output file of each in-flight download; removed (and deleted) on failure, cancel or delete().
    internal val workDirs = ConcurrentHashMap<String, File>()

    // Per-task progress counters written by the download loops; progressTicker
    // mirrors them into _tasks on a timer.
    internal class ProgressState {
        @Volatile var bytesDownloaded: Long = 0
        @Volatile var progressDone: Long = 0   // segments (HLS) or bytes (direct)
        @Volatile var progressTotal: Long = 0  // 0 = unknown (direct, no Content-Length)

        // HLS workers add from several threads at once, so += is synchronized here.
        @Synchronized fun addDownloaded(n: Long) { bytesDownloaded += n }
        @Synchronized fun addDone() { progressDone++ }
    }
    private val progressMap = java.util.concurrent.ConcurrentHashMap<String, ProgressState>()

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private val gson = Gson()

    private val _tasks = MutableStateFlow<List<DownloadTask>>(emptyList())
    val tasks: StateFlow<List<DownloadTask>> = _tasks

    /**
     * ivHex holds the digits without the 0x prefix. method is null when the playlist has no key
     * tag.
     */
    internal class HlsKey(val uri: String?, val ivHex: String?, val method: String?)

    internal class MediaPlaylist(
        val key: HlsKey,
        val initUri: String?,
        val mediaSequence: Long,
        val segments: List<Pair<String, LongRange?>>,
    )

    private class SubEntry(val name: String, val uri: String)

    internal class Variant(
        val url: String,
        val bandwidth: Long,
        val width: Int,
        val height: Int,
        val name: String?,
    )

    fun init(context: Context) {
        /**
         * This runs only once. A second call would start a second consumer and ticker.
         */
        if (appContext != null) return
        appContext = context.applicationContext
        prefs = appContext?.getSharedPreferences("anime_downloads", Context.MODE_PRIVATE)
        loadTasks()
        scope.launch { for (task in channel) runDownload(task) }
        scope.launch { progressTicker() }
    }

    fun downloadsRoot(): File = File(Environment.getExternalStorageDirectory(), "CaldaNo")

    fun ensureDownloadsDir(context: Context): File? {
        val dir = downloadsRoot()
        return if (!dir.exists() && !dir.mkdirs()) null else dir
    }

    fun hasStoragePermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, writing to the shared root requires all-files access. The
            // legacy permission covers older releases.
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }

    fun storageSettingsIntent(context: Context): Intent =
        try {
            Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:" + context.packageName))
        } catch (e: Exception) {
            Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.packageName))
        }

    fun hasActiveDownloads(): Boolean = _tasks.value.any {
        it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.DOWNLOADING
    }

    /**
     * Enqueue downloads for resolved episodes. Skips episodes already
     * QUEUED / DOWNLOADING / COMPLETED for the same anime+audio+quality.
     */
    fun enqueue(
        context: Context,
        animeId: Int,
        animeTitle: String,
        poster: String?,
        requests: List<EnqueueRequest>,
        audioType: String,
        quality: String,
    ): Int {
        init(context)
        if (ensureDownloadsDir(context) == null) return 0

        val existing = _tasks.value
        val newTasks = requests.filter { ep ->
            existing.none { t ->
                t.animeId == animeId && t.episodeNumber == ep.episodeNumber &&
                    t.audioType == audioType && t.quality == quality &&
                    (t.status == DownloadStatus.QUEUED || t.status == DownloadStatus.DOWNLOADING ||
                        t.status == DownloadStatus.COMPLETED)
            }
        }.map { ep ->
            DownloadTask(
                id = animeId.toString() + "_" + ep.episodeNumber + "_" + audioType + "_" + System.currentTimeMillis() + "_" + (0..9999).random(),
                animeId = animeId,
                animeTitle = animeTitle,
                poster = poster,
                episodeNumber = ep.episodeNumber,
                episodeTitle = ep.episodeTitle,
                audioType = audioType,
                quality = quality,
                subtitlesEnabled = audioType == "Sub",
                embedUrl = ep.embedUrl,
            )
        }
        if (newTasks.isEmpty()) return 0

        // New tasks go first, so the list is newest first.
        _tasks.update { newTasks + it }
        persist()
        newTasks.forEach { channel.trySend(it) }
        DownloadService.start(context)
        return newTasks.size
    }

    fun cancel(id: String) {
        // A task that is only queued has no job. Setting CANCELED is enough, because runDownload
        // skips any task that is not QUEUED.
        jobs[id]?.cancel()
        updateTask(id) { t ->
            t.copy(
                error = "Cancelled", status = DownloadStatus.CANCELED,
                // Clear the live progress together with the status change.
                progress = 0f, bytesDownloaded = 0, totalBytes = 0, speedBytesPerSec = 0,
            )
        }
        persist()
    }

    fun retry(task: DownloadTask) {
        // Only finished-unsuccessful tasks that are still in the list can be retried. Otherwise
        // this returns without doing anything.
        if (task.status != DownloadStatus.FAILED && task.status != DownloadStatus.CANCELED) return
        if (_tasks.value.none { it.id == task.id }) return
        val queued = task.copy(
            localPath = null, bundleDir = null,
            error = null, status = DownloadStatus.QUEUED,
            progress = 0f, bytesDownloaded = 0, totalBytes = 0, speedBytesPerSec = 0,
        )
        updateTask(task.id) { queued }
        persist()
        channel.trySend(queued)
    }

    /**
     * Remove a task: cancel it if running, delete its in-flight output, and
     * delete its media file together with the sidecar subtitle files
     * (.vtt/.srt/.ass) named after it, optionally with a "_<n>" suffix.
     */
    fun delete(task: DownloadTask) {
        jobs[task.id]?.cancel()
        workDirs.remove(task.id)?.deleteRecursively()
        runCatching {
            val path = task.bundleDir ?: task.localPath
            if (path != null) {
                val file = File(path)
                val parentDir = file.parentFile
                val baseName = file.nameWithoutExtension
                parentDir?.listFiles()?.forEach { sib ->
                    val nm = sib.name.lowercase()
                    if (sib.isFile && (nm.endsWith(".vtt") || nm.endsWith(".srt") || nm.endsWith(".ass"))) {
                        val sibBase = sib.nameWithoutExtension
                        // With base "Episode 01 (Sub)", this removes "Episode 01 (Sub).vtt" and
                        // "Episode 01 (Sub)_1.vtt".
                        if (sibBase == baseName || sibBase.startsWith(baseName + "_")) {
                            sib.delete()
                        }
                    }
                }
                file.deleteRecursively()
            }
        }
        _tasks.update { list -> list.filter { it.id != task.id } }
        progressMap.remove(task.id)
        persist()
    }

    internal suspend fun runDownload(task: DownloadTask) {
        // Skip tasks that were deleted or are no longer queued.
        val current = _tasks.value.firstOrNull { it.id == task.id } ?: return
        // A task can sit in the channel twice, for example after a retry while an earlier entry is
        // still queued. It still runs only once, because the later entry no longer finds it
        // QUEUED. Cancelled tasks are also skipped here.
        if (current.status != DownloadStatus.QUEUED) return

        val job = scope.launch { downloadOne(task) }
        jobs[task.id] = job
        try {
            // Joining keeps the channel consumer sequential, so only one episode downloads at a
            // time. It also means the job stays in jobs for cancel() to find while it runs.
            job.join()
        } finally {
            jobs.remove(task.id)
        }
    }

    internal suspend fun downloadOne(task: DownloadTask) {
        updateTask(task.id) { it.copy(status = DownloadStatus.DOWNLOADING, error = null) }
        // Reset the counters so speed and progress start from zero (also on retry).
        val progress = progressMap.getOrPut(task.id) { ProgressState() }.also {
            it.bytesDownloaded = 0; it.progressDone = 0; it.progressTotal = 0
        }
        try {
            val ctx = appContext ?: throw IOException("Download manager not initialized")
            val stream: ExtractedStream = ExtractorManager.extract(ctx, task.embedUrl)
                ?: throw IOException("Could not resolve a downloadable stream for this episode")
            val bundleDir = File(downloadsRoot(), sanitize(task.animeTitle)).apply { mkdirs() }
            val isM3u8 = stream.videoUrl.contains(".m3u8", ignoreCase = true)
            val out = if (isM3u8) {
                downloadHls(task, stream.videoUrl, stream.subtitles, bundleDir)
            } else {
                downloadDirect(task, stream.videoUrl, bundleDir, stream.subtitles)
            }
            // The output is finished; it no longer needs cleanup on failure.
            workDirs.remove(task.id)
            updateTask(task.id) { it.copy(
                status = DownloadStatus.COMPLETED,
                progress = 1f,
                localPath = out.absolutePath,
                bytesDownloaded = progress.bytesDownloaded,
                totalBytes = progress.bytesDownloaded,
                speedBytesPerSec = 0,
            ) }
            persist()
        } catch (ce: java.util.concurrent.CancellationException) {
            // A cancelled download keeps no partial output either.
            workDirs.remove(task.id)?.deleteRecursively()
            throw ce
        } catch (e: Throwable) {
            // Drop the partial output so an incomplete episode is never kept.
            workDirs.remove(task.id)?.deleteRecursively()
            updateTask(task.id) { t ->
                t.copy(
                    error = e.message ?: "Download failed",
                    status = DownloadStatus.FAILED,
                    bytesDownloaded = 0, totalBytes = 0, speedBytesPerSec = 0,
                )
            }
            persist()
        }
    }

    /**
     * Single shared progress publisher. The download loops only update
     * [progressMap]; every 500 ms this mirrors it into _tasks, computes the
     * speed of each downloading task and keeps the foreground service
     * notification in sync.
     *
     * The list is written with compareAndSet, so a concurrent
     * updateTask()/cancel()/delete()/retry() is never overwritten by a stale
     * progress snapshot; in that case this tick's mirror is dropped.
     */
    internal suspend fun progressTicker() {
        val rates = HashMap<String, ArrayDeque<Pair<Long, Long>>>()
        while (currentCoroutineContext().isActive) {
            delay(500L)
            val current = _tasks.value
            if (current.isEmpty()) {
                rates.clear()
                // The last task was deleted: nothing keeps the service and its notification alive.
                if (DownloadService.isRunning()) DownloadService.stop(appContext!!)
                continue
            }
            val now = System.currentTimeMillis()
            var dirty = false
            val next = current.map { t ->
                when (t.status) {
                    DownloadStatus.DOWNLOADING -> {
                        val p = progressMap[t.id]
                        if (p != null) {
                            val samples = rates.getOrPut(t.id) { ArrayDeque() }
                            // Speed over a rolling window of about 4 s; 0 until
                            // there are at least two samples.
                            samples.addLast(now to p.bytesDownloaded)
                            // At least one sample always stays, so first() below never fails.
                            while (samples.size > 1 && now - samples.first().first > 4_000L) {
                                samples.removeFirst()
                            }
                            val first = samples.first()
                            // Example: a first sample of 2,000,000 bytes at 1,000 ms and 5,000,000
                            // bytes at 4,000 ms give 3,000,000 * 1000 / 3000 = 1,000,000 B/s. The
                            // floor of 0 covers counters that were reset by a retry.
                            val bytesPerSec = if (samples.size >= 2 && now > first.first) {
                                ((p.bytesDownloaded - first.second) * 1000L / (now - first.first)).coerceAtLeast(0L)
                            } else {
                                0L
                            }
                            dirty = true
                            t.copy(
                                progress = if (p.progressTotal > 0) (p.progressDone.toFloat() / p.progressTotal).coerceIn(0f, 1f) else 0f,
                                bytesDownloaded = p.bytesDownloaded,
                                // Bytes so far scaled by the share done: the exact length for a
                                // direct file, an estimate for HLS, whose progress counts segments.
                                totalBytes = if (p.progressDone > 0) (p.bytesDownloaded.toDouble() * p.progressTotal / p.progressDone).toLong() else 0L,
                                speedBytesPerSec = bytesPerSec,
                            )
                        } else t
                    }
                    else -> {
                        // Task is no longer downloading: drop its live progress and rate history.
                        if (progressMap.remove(t.id) != null) dirty = true
                        rates.remove(t.id)
                        t
                    }
                }
            }
            if (dirty) _tasks.compareAndSet(current, next)
            // Only QUEUED/DOWNLOADING tasks keep the service and its notification alive.
            val active = next.filter { it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.DOWNLOADING }
            if (active.isNotEmpty()) {
                if (!DownloadService.isRunning()) {
                    // init() sets appContext before it launches this ticker, so the !! cannot fail
                    // here.
                    DownloadService.start(appContext!!)
                }
                // -1 = indeterminate progress while the total is unknown.
                val observed = active.firstOrNull { it.status == DownloadStatus.DOWNLOADING } ?: active.first()
                val text = if (active.size == 1) "Downloading ${observed.animeTitle} · Ep ${observed.episodeNumber}" else "Downloading ${active.size} episodes"
                val percent = if (observed.totalBytes > 0) (observed.progress * 100).toInt().coerceIn(0, 100) else -1
                DownloadService.update(appContext!!, text, percent)
            } else {
                if (DownloadService.isRunning()) DownloadService.stop(appContext!!)
            }
        }
    }

    // ── Direct file downloads ───────────────────────────────────────

    private suspend fun downloadDirect(
        task: DownloadTask,
        url: String,
        workDir: File,
        subtitles: List<SubtitleTrack>,
    ): File {
        val base = episodeFileName(task)
        // Extension from the URL path (or the raw URL if it can't be parsed);
        // anything that isn't a short alphanumeric extension falls back to "mp4".
        val urlPath = runCatching { URL(url).path }.getOrNull()
        val ext = (urlPath ?: url).substringAfterLast('.', "").substringBefore('/')
            .takeIf { it.length in 1..4 && it.all { c -> c.isLetterOrDigit() } }
        val file = File(workDir, base + "." + (if (ext.isNullOrEmpty()) "mp4" else ext))
        workDirs[task.id] = file
        val progress = progressMap.getOrPut(task.id) { ProgressState() }
        // Try the next header combination on 401/403.
        for ((referer, origin, uaOk) in headerCombos(url, task.embedUrl)) {
            currentCoroutineContext().ensureActive()
            val req = Request.Builder().url(url).apply {
                if (uaOk) header("User-Agent", UA)
                referer?.let { header("Referer", it) }
                origin?.let { header("Origin", it) }
            }.build()
            // A success returns after the first body is written. Only 401/403 on every combination
            // reaches the final throw.
            val response = client.newCall(req).execute()
            if (!response.isSuccessful) {
                val code = response.code
                response.close()
                if (code == 401 || code == 403) continue
                throw IOException("HTTP $code")
            }
            response.use { resp ->
                val len = resp.body?.contentLength() ?: -1L
                // With an unknown length, progressTotal stays 0. The ticker then shows 0 progress
                // and the notification is indeterminate.
                progress.progressTotal = if (len > 0) len else 0L
                resp.body?.byteStream()?.use { inp ->
                    FileOutputStream(file).use { out ->
                        val buf = ByteArray(128 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val n = inp.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            // Only this coroutine writes these counters, so plain += is used here.
                            // The HLS workers instead use the synchronized add methods.
                            progress.bytesDownloaded += n
                            // Direct downloads count progress in bytes.
                            progress.progressDone += n
                        }
                    }
                }
            }
            // Sidecar subtitle download is best-effort: a failure here must not
            // fail the finished video.
            if (task.subtitlesEnabled && subtitles.isNotEmpty()) {
                runCatching {
                    val subFile = File(workDir, file.nameWithoutExtension + ".vtt")
                    // Only the first track is saved, and it always gets a .vtt name whatever its
                    // format.
                    downloadFileTo(subtitles.first().url, subFile, task)
                }
            }
            return file
        }
        throw IOException("HTTP 403 for $url")
    }

    // ── HLS downloads ───────────────────────────────────────────────

    private suspend fun downloadHls(
        task: DownloadTask,
        streamUrl: String,
        subtitles: List<SubtitleTrack>,
        workDir: File,
    ): File {
        val base = episodeFileName(task)
        // 1) Get the master (or media) playlist text.
        val masterUrl = streamUrl
        val masterText = fetchText(masterUrl, task.embedUrl)
        // The check runs on both the master and the media playlist, since either can carry the
        // Widevine key tag.
        if (masterText.contains("com.widevine", ignoreCase = true)) {
            throw IOException("DRM-protected content cannot be downloaded")
        }

        // 2) If it's a master playlist, pick the configured quality variant + collect sub renditions.
        var playlistUrl: String = masterUrl
        val subEntries = mutableListOf<SubEntry>()
        if (masterText.contains("#EXT-X-STREAM-INF")) {
            val variants = parseVariants(masterText, masterUrl)
            val chosen = chooseVariant(variants, task.quality)
            if (chosen != null) {
                playlistUrl = chosen.url
                // Record the quality actually picked when it differs from the requested one; a
                // variant without a name is labelled as the quality list labels it.
                val resolved = chosen.name ?: variantLabel(chosen)
                if (resolved != null && resolved != task.quality) {
                    updateTask(task.id) { it.copy(actualQuality = resolved) }
                }
            }
            if (task.subtitlesEnabled) subEntries.addAll(parseSubtitleMedia(masterText, masterUrl))
        }
        val text = fetchText(playlistUrl, task.embedUrl)
        if (text.contains("com.widevine", ignoreCase = true)) {
            throw IOException("DRM-protected content cannot be downloaded")
        }

        // 3) Download subtitle renditions (or the extractor's first track), best-effort per file.
        val subDownloads = subEntries.map { it.uri to it.name }.ifEmpty {
            if (task.subtitlesEnabled && subtitles.isNotEmpty()) listOf(subtitles.first().url to subtitles.first().label)
            else emptyList()
        }.distinctBy { it.first }
        // Suffix counter only advances after a successful download.
        var subIndex = 0
        for ((uri, _) in subDownloads) {
            runCatching {
                // The first subtitle saved has no suffix, and later ones get _1, _2 and so on.
                // delete() looks for exactly these names.
                val subFile = File(workDir, base + (if (subIndex > 0) "_$subIndex" else "") + ".vtt")
                fetchSubtitle(uri, subFile, task)
                subIndex++
            }
        }

        // 4) Parse the media playlist into segments.
        val media = parseMediaPlaylist(text, playlistUrl)
        if (media.segments.isEmpty()) throw IOException("No playable segments found in the stream")

        // Only unencrypted or AES-128 streams are supported.
        val method = media.key.method
        if (method != null && method != "AES-128") {
            throw IOException("Unsupported stream encryption: $method")
        }

        // 5) Total segments known up front.
        val progress = progressMap.getOrPut(task.id) { ProgressState() }
        progress.progressTotal = media.segments.size.toLong()
        progress.progressDone = 0

        // 6) AES-128 key and optional explicit IV.
        var keyBytes: ByteArray? = null
        var iv: ByteArray? = null
        val keyUri = media.key.uri
        if (keyUri != null && media.key.method == "AES-128") {
            val fetched = downloadBytes(keyUri, null, task)
            // Keys shorter than 16 or longer than 32 bytes are rejected before any segment is
            // fetched.
            if (fetched.size !in 16..32) throw IOException("Invalid encryption key")
            keyBytes = fetched
            val ivHex = media.key.ivHex
            iv = if (ivHex != null) {
                // hex like "0x1A2B..." or "1A2B..." → 16 bytes
                val clean = ivHex.replace("0x", "").replace("0X", "")
                // The IV is used only if there are at least 32 hex digits. With fewer, iv is null
                // and each segment falls back to defaultIv.
                val bytes = clean.chunked(2).take(16).map { it.toInt(16).toByte() }.toByteArray()
                if (bytes.size == 16) bytes else null
            } else null
        }

        // Map segment (fMP4 init), fetched whole.
        val mapBytes = media.initUri?.let { downloadBytes(it, null, task) }

        // 7) Without an init segment the stream is MPEG-TS and is remuxed to MKV;
        //    fMP4 segments are concatenated after the init segment into an MP4.
        val isTs = media.initUri == null
        val finalOut = File(workDir, base + if (isTs) ".mkv" else ".mp4")
        workDirs[task.id] = finalOut
        if (!isTs) {
            FileOutputStream(finalOut).use { out: FileOutputStream ->
                if (mapBytes != null) out.write(mapBytes)
                processSegmentsInOrder(media, task, keyBytes, iv, progress) { segment ->
                    out.write(segment)
                }
            }
            return finalOut
        }
        val remuxer = TsToMkvRemuxer(finalOut.absolutePath)
        try {
            processSegmentsInOrder(media, task, keyBytes, iv, progress) { segment ->
                remuxer.processChunk(segment)
            }
            remuxer.close()
            // If isOpened is false after close, the remuxer never found a stream it could handle.
            if (!remuxer.isOpened) throw IOException("Unsupported stream codec (expected H.264/AAC)")
            return finalOut
        } catch (t: Throwable) {
            // The remuxer lets go of its file, and the partial MKV is removed before the error
            // propagates, so downloadOne marks the task FAILED with no file left behind.
            runCatching { remuxer.close() }
            runCatching { finalOut.delete() }
            throw t
        }
    }

    /**
     * Downloads the playlist's segments concurrently (decrypting them when a key
     * is given) and hands them to [consumer] strictly in playlist order.
     */
    private suspend fun processSegmentsInOrder(
        playlist: MediaPlaylist,
        task: DownloadTask,
        aesKey: ByteArray?,
        explicitIv: ByteArray?,
        progress: ProgressState,
        consumer: suspend (ByteArray) -> Unit,
    ) {
        val size = playlist.segments.size
        val nextToFetch = AtomicInteger(0)
        val nextToWrite = AtomicInteger(0)
        val ready = ConcurrentHashMap<Int, ByteArray>()
        val failure = AtomicReference<Throwable?>(null)
        coroutineScope {
            val workers = List(HLS_CONCURRENCY) {
                launch {
                    while (failure.get() == null) {
                        // Don't run too far ahead of the writer.
                        while (nextToFetch.get() - nextToWrite.get() >= HLS_MAX_BUFFERED && failure.get() == null) {
                            delay(10L)
                        }
                        // getAndIncrement hands every index to exactly one worker. Once it passes
                        // size, each worker that reads it stops, so the counter can end up to
                        // HLS_CONCURRENCY past the last segment.
                        val index = nextToFetch.getAndIncrement()
                        if (index >= size) break
                        try {
                            val (segmentUrl, range) = playlist.segments[index]
                            val raw = downloadBytes(segmentUrl, range, task)
                            val data = if (aesKey != null) {
                                // Without an explicit IV, each segment uses its own sequence
                                // number (mediaSequence + index). With an explicit IV, every
                                // segment uses that same IV.
                                decryptSegment(raw, aesKey, explicitIv ?: defaultIv(playlist.mediaSequence + index))
                            } else raw
                            // Progress bytes count the downloaded (still encrypted) size, not the
                            // decrypted size.
                            progress.addDownloaded(raw.size.toLong())
                            ready[index] = data
                        } catch (e: Throwable) {
                            // Only the first failure is kept. The writer loop rethrows it, and
                            // coroutineScope then cancels the remaining workers.
                            failure.compareAndSet(null, e)
                            break
                        }
                    }
                }
            }
            // The writer takes segments strictly by index and removes each one from ready once
            // written. Memory therefore holds only the segments between nextToWrite and
            // nextToFetch.
            while (nextToWrite.get() < size) {
                failure.get()?.let { throw it }
                val data = ready.remove(nextToWrite.get())
                if (data == null) {
                    delay(10L)
                    continue
                }
                consumer(data)
                progress.addDone()
                nextToWrite.incrementAndGet()
            }
            workers.joinAll()
        }
    }

    private fun parseMediaPlaylist(text: String, base: String): MediaPlaylist {
        val segments = mutableListOf<Pair<String, LongRange?>>()
        val lines = text.split("\n")
        var initUri: String? = null
        var keyUri: String? = null
        var ivHex: String? = null
        var method: String? = null
        var pendingRange: LongRange? = null
        var mediaSequence = 0L
        var nextOffset = 0L
        for (i in lines.indices) {
            val line = lines[i].trim()
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                line.substringAfter(":").trim().toLongOrNull()?.let { mediaSequence = it }
            } else if (line.startsWith("#EXT-X-KEY:")) {
                val m = Regex("METHOD=([^,]+)").find(line)?.groupValues?.get(1)?.trim()?.removeSurrounding("\"")
                if (m == "AES-128" || m == "NONE") {
                    // Keep the first AES-128 key; NONE resets it.
                    if (keyUri != null && m != "NONE") continue
                    keyUri = Regex("URI=\"([^\"]*)\"").find(line)?.groupValues?.get(1)?.let { resolveUrl(base, it) }
                    ivHex = Regex("IV=0x([0-9A-Fa-f]+)").find(line)?.groupValues?.get(1)
                } else {
                    // Any other method is recorded only while no key is set. keyUri becomes "" so
                    // that later tags are skipped, and downloadHls then rejects the method.
                    if (m == null || keyUri != null) continue
                    keyUri = ""
                }
                method = m
            } else if (line.startsWith("#EXT-X-MAP:")) {
                initUri = Regex("URI=\"([^\"]*)\"").find(line)?.groupValues?.get(1)?.let { resolveUrl(base, it) }
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                val spec = line.substringAfter(":").trim()
                val m = Regex("(\\d+)(?:@(\\d+))?").find(spec)
                if (m != null) {
                    val length = m.groupValues[1].toLong()
                    // Without an explicit offset the range continues after the previous one.
                    val offset = m.groupValues[2].takeIf { it.isNotEmpty() }?.toLong() ?: nextOffset
                    pendingRange = LongRange(offset, length + offset - 1)
                }
            } else if (!line.startsWith("#") && line.isNotBlank()) {
                segments.add(resolveUrl(base, line) to pendingRange)
                // The pending range belongs only to the URI line that follows it, so it is cleared
                // here.
                nextOffset = pendingRange?.let { it.last + 1 } ?: 0L
                pendingRange = null
            }
        }
        return MediaPlaylist(HlsKey(keyUri, ivHex, method), initUri, mediaSequence, segments)
    }

    // Default HLS IV: the media sequence number as a 16-byte big-endian value.
    internal fun defaultIv(mediaSequence: Long): ByteArray =
        ByteBuffer.allocate(16).putLong(8, mediaSequence).array()

    internal fun decryptSegment(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    internal fun parseVariants(playlist: String, base: String): List<Variant> {
        val variants = mutableListOf<Variant>()
        val lines = playlist.split("\n")
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                val attrs = line.substringAfter(":").trim()
                val uriLine = lines.getOrNull(i + 1)?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("#") }
                if (uriLine != null) {
                    val bandwidth = Regex("BANDWIDTH=(\\d+)").find(attrs)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                    val resolution = Regex("RESOLUTION=(\\d+)x(\\d+)").find(attrs)
                    val width = resolution?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    val height = resolution?.groupValues?.get(2)?.toIntOrNull() ?: 0
                    val url = resolveUrl(base, uriLine)
                    val name = Regex("NAME=\"([^\"]*)\"").find(attrs)?.groupValues?.get(1)
                    variants.add(Variant(url, bandwidth, width, height, name))
                }
                // The URI line is consumed together with its tag. If the next line is blank or a
                // comment, the variant is dropped and that line is skipped without being parsed.
                i += 2
                continue
            }
            i++
        }
        return variants
    }

    private fun parseSubtitleMedia(playlist: String, base: String): List<SubEntry> {
        val entries = mutableListOf<SubEntry>()
        for (match in Regex("#EXT-X-MEDIA:([^\\n]*)").findAll(playlist)) {
            val attrs = match.groupValues[1]
            if (!attrs.contains("TYPE=SUBTITLES")) continue
            val uri = Regex("URI=\"([^\"]*)\"").find(attrs)?.groupValues?.get(1) ?: continue
            val name = Regex("NAME=\"([^\"]*)\"").find(attrs)?.groupValues?.get(1) ?: "Subtitles"
            entries.add(SubEntry(name, resolveUrl(base, uri)))
        }
        return entries
    }

    // "720p"-style label from the variant name, else bucketed from its height.
    internal fun variantLabel(v: Variant): String? {
        v.name?.trim()?.lowercase()?.takeIf { Regex("\\d+p").matches(it) }?.let { return it }
        val height = v.height
        if (height <= 0) return null
        // Heights are rounded up to a bucket. For example, 540 becomes "720p" and 1440 becomes
        // "1080p".
        return when {
            height <= 360 -> "360p"
            height <= 480 -> "480p"
            height <= 720 -> "720p"
            else -> "1080p"
        }
    }

    /**
     * Auto takes the tallest variant, with bandwidth breaking ties. Otherwise an exact label match
     * wins, then the highest label not above the request, then the lowest label. A non-numeric
     * quality other than Auto gets the smallest variant.
     */
    private fun chooseVariant(variants: List<Variant>, quality: String): Variant? {
        if (variants.isEmpty()) return null
        if (quality == "Auto") {
            return variants.maxWithOrNull(compareBy({ it.height }, { it.bandwidth }))
        }
        val labeled = variants.mapNotNull { v -> variantLabel(v)?.let { it to v } }
        val exact = labeled.filter { it.first == quality }
            .maxWithOrNull(compareBy({ it.second.height }, { it.second.bandwidth }))
        if (exact != null) return exact.second
        val target = quality.removeSuffix("p").toIntOrNull()
        if (target != null) {
            val numeric = labeled.mapNotNull { (label, v) -> label.removeSuffix("p").toIntOrNull()?.let { it to v } }
            // Best label not above the requested one, else the lowest label.
            numeric.filter { it.first <= target }.maxByOrNull { it.first }?.let { return it.second }
            numeric.minByOrNull { it.first }?.let { return it.second }
            // Same by raw height.
            variants.filter { it.height in 1..target }.maxByOrNull { it.height }?.let { return it }
            variants.filter { it.height > 0 }.minByOrNull { it.height }?.let { return it }
        }
        return variants.minWithOrNull(compareBy({ it.height }, { it.bandwidth }))
    }

    suspend fun resolveQualities(embedUrl: String?): List<String> = withContext(Dispatchers.IO) {
        // Any failure, or a stream that isn't HLS, yields an empty list instead of an error.
        runCatching {
            val ctx = appContext ?: return@runCatching emptyList<String>()
            if (embedUrl == null) return@runCatching emptyList<String>()
            val stream = ExtractorManager.extract(ctx, embedUrl) ?: return@runCatching emptyList<String>()
            if (!stream.videoUrl.contains(".m3u8", ignoreCase = true)) return@runCatching emptyList<String>()
            val master = fetchText(stream.videoUrl, embedUrl)
            parseVariants(master, stream.videoUrl).mapNotNull { variantLabel(it) }.distinct()
        }.getOrDefault(emptyList())
    }

    // Referer/Origin/User-Agent combinations to try, in order.
    private fun headerCombos(url: String, embedUrl: String): List<Triple<String?, String?, Boolean>> {
        val combos = mutableListOf<Triple<String?, String?, Boolean>>()
        val embedOrigin = runCatching { URI(embedUrl).let { "${it.scheme}://${it.host}" } }
            .getOrNull()?.takeIf { it.startsWith("http") }
        if (embedOrigin != null) {
            combos.add(Triple("$embedOrigin/", embedOrigin, true))
            combos.add(Triple(embedUrl, embedOrigin, true))
        }
        val urlOrigin = originOf(url)
        if (urlOrigin != null && urlOrigin != embedOrigin) {
            combos.add(Triple(urlOrigin, null, true))
        }
        if (combos.isEmpty()) combos.add(Triple(null, null, true))
        // This bare combination is always tried last.
        combos.add(Triple(null, null, false))
        return combos
    }

    internal suspend fun fetchText(url: String, embedUrl: String): String {
        for ((referer, origin, uaOk) in headerCombos(url, embedUrl)) {
            currentCoroutineContext().ensureActive()
            val req = Request.Builder().url(url).apply {
                if (uaOk) header("User-Agent", UA)
                referer?.let { header("Referer", it) }
                origin?.let { header("Origin", it) }
            }.build()
            val response = client.newCall(req).execute()
            if (response.isSuccessful) {
                return response.use { it.body?.string() ?: throw IOException("Empty response body") }
            }
            val code = response.code
            response.close()
            if (code != 401 && code != 403) throw IOException("HTTP $code for $url")
        }
        throw IOException("HTTP 403 for $url")
    }

    private suspend fun fetchSubtitle(url: String, target: File, task: DownloadTask) {
        var text = fetchText(url, task.embedUrl)
        // A playlist instead of a subtitle file: follow its first entry.
        if (text.contains("#EXT-X-STREAM-INF") || text.startsWith("#EXTM3U")) {
            // Only the first entry is followed, so only one file from a subtitle playlist is
            // saved. If there is no entry, nothing is written.
            val ref = text.lineSequence().firstOrNull { it.isNotBlank() && !it.startsWith("#") } ?: return
            text = fetchText(resolveUrl(url, ref), task.embedUrl)
        }
        target.writeText(text)
    }

    private suspend fun downloadFileTo(url: String, target: File, task: DownloadTask, progress: ProgressState? = null) {
        val bytes = downloadBytes(url, null, task)
        target.writeBytes(bytes)
        // When progress is given, each file counts as one unit of progressDone.
        if (progress != null) {
            progress.bytesDownloaded = progress.bytesDownloaded + bytes.size
            progress.progressDone = progress.progressDone + 1
        }
    }

    // Up to 3 attempts, each trying every header combination; 401/403 moves on
    // to the next combination, other errors go to the next attempt.
    internal suspend fun downloadBytes(url: String, range: LongRange?, task: DownloadTask): ByteArray {
        var lastError: Throwable? = null
        for (attempt in 0 until 3) {
            currentCoroutineContext().ensureActive()
            try {
                for ((referer, origin, uaOk) in headerCombos(url, task.embedUrl)) {
                    currentCoroutineContext().ensureActive()
                    val req = Request.Builder().url(url).apply {
                        if (uaOk) header("User-Agent", UA)
                        referer?.let { header("Referer", it) }
                        origin?.let { header("Origin", it) }
                        range?.let { header("Range", "bytes=${it.first}-${it.last}") }
                    }.build()
                    val response = client.newCall(req).execute()
                    if (!response.isSuccessful) {
                        val error = IOException("HTTP ${response.code} for $url")
                        val code = response.code
                        response.close()
                        lastError = error
                        // Any status other than 401 or 403 ends this attempt's header loop. If
                        // every combination returns 401 or 403, the attempt also ends with the
                        // last error.
                        if (code != 401 && code != 403) break
                        continue
                    }
                    return response.use { it.body?.bytes() ?: throw IOException("Empty response body") }
                }
            } catch (ce: java.util.concurrent.CancellationException) {
                throw ce
            } catch (e: Throwable) {
                lastError = e
            }
            // Waits 400 ms after the first attempt and 800 ms after the second. No wait follows
            // the last attempt.
            if (attempt < 2) delay((attempt + 1) * 400L)
        }
        throw lastError ?: IOException("Download failed for $url")
    }

    fun sanitize(name: String): String {
        // Replaces characters that common file systems forbid in names. A blank result becomes
        // "Anime".
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        return if (cleaned.isBlank()) "Anime" else cleaned
    }

    fun episodeFileName(task: DownloadTask): String {
        // For example, episode 3 titled "A/B" with audio Sub gives "Episode 03 - A_B (Sub)".
        val episode = task.episodeNumber.toString().padStart(2, '0')
        val titlePart = task.episodeTitle?.takeIf { it.isNotBlank() }?.let { " - " + sanitize(it) } ?: ""
        return "Episode $episode$titlePart (${task.audioType})"
    }

    fun formatSpeed(bytesPerSec: Long): String = when {
        // 1,048,576 B/s shows "1.0 MB/s". KB values are truncated, so 1,536 shows "1 KB/s".
        bytesPerSec >= 1048576L -> String.format(Locale.US, "%.1f MB/s", bytesPerSec / 1024f / 1024f)
        bytesPerSec >= 1024L -> "${(bytesPerSec / 1024).toInt()} KB/s"
        else -> "$bytesPerSec B/s"
    }

    fun formatBytes(bytes: Long): String {
        // 1,572,864 bytes shows "1.5 MB". Anything below 1 MB is shown in whole KB.
        val mb = bytes / 1024f / 1024f
        return if (mb >= 1f) {
            String.format(Locale.US, "%.1f MB", mb)
        } else {
            "${(bytes / 1024).coerceAtLeast(0L)} KB"
        }
    }

    private fun originOf(url: String): String? =
        runCatching { URI(url).let { "${it.scheme}://${it.host}" } }
            .getOrNull()?.takeIf { it.startsWith("http") }

    private fun resolveUrl(base: String, ref: String): String {
        if (ref.startsWith("http://") || ref.startsWith("https://")) return ref
        return try {
            URL(URL(base), ref).toString()
        } catch (e: Exception) {
            ref
        }
    }

    internal fun updateTask(id: String, transform: (DownloadTask) -> DownloadTask) {
        // update() retries its compareAndSet until no other writer came between the read and the
        // write. The ticker relies on this write changing the value, so its own stale snapshot is
        // rejected.
        _tasks.update { list -> list.map { if (it.id == id) transform(it) else it } }
    }

    internal fun persist() {
        try {
            // apply() writes asynchronously. Failures are ignored, so the in-memory list stays
            // authoritative.
            prefs?.edit()?.putString("download_tasks", gson.toJson(_tasks.value))?.apply()
        } catch (e: Exception) {
        }
    }

    private fun loadTasks() {
        try {
            val json = prefs?.getString("download_tasks", "[]") ?: "[]"
            val type = object : TypeToken<List<DownloadTask>>() {}.type
            val list: List<DownloadTask>? = gson.fromJson(json, type)
            // Tasks that were running when the process died can't resume.
            _tasks.value = (list ?: emptyList()).map { t ->
                if (t.status == DownloadStatus.QUEUED || t.status == DownloadStatus.DOWNLOADING) {
                    t.copy(status = DownloadStatus.FAILED, speedBytesPerSec = 0, error = "Interrupted")
                } else t
            }
        } catch (e: Exception) {
            // If the stored list can't be read, it is dropped rather than stopping init().
            _tasks.value = emptyList()
        }
    }
}
