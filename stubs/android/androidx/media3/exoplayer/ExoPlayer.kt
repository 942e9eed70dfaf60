// Stand-in for androidx.media3.exoplayer.ExoPlayer (an AAR that Maven Central does not serve).
// The renderer is not rebuilt: no decoding. It reads the HLS playlists over HTTP for the variants
// (one video track each) and the duration (#EXTINF), moves BUFFERING -> READY, advances the
// position with the main Looper's clock at the set speed, reaches ENDED at the end, keeps the
// track-selection overrides and reports them in Tracks. An HTTP failure is a PlaybackException.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ExoPlayer private constructor() : Player {
    /**
     * context is ignored, and build takes no settings.
     */
    class Builder(@Suppress("unused") private val context: Context) {
        fun build() = ExoPlayer()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var mediaItem: MediaItem? = null
    private var groups: List<TrackGroup> = emptyList()
    private var basePosition = 0L
    private var baseClock = 0L
    private var released = false
    private var loadGeneration = 0

    var playbackState = Player.STATE_IDLE
        private set
    var duration = C.TIME_UNSET
        private set
    var playbackSpeed = 1f
        private set
    var playWhenReady = false
        set(value) {
            if (field == value) return
            basePosition = currentPosition
            baseClock = SystemClock.uptimeMillis()
            field = value
            notifyPlaying()
        }

    val isPlaying: Boolean get() = playWhenReady && playbackState == Player.STATE_READY

    val currentPosition: Long
        get() {
            if (!isPlaying) return basePosition
            val pos = basePosition + ((SystemClock.uptimeMillis() - baseClock) * playbackSpeed).toLong()
            return if (duration > 0) pos.coerceAtMost(duration) else pos
        }

    var trackSelectionParameters: TrackSelectionParameters = TrackSelectionParameters.DEFAULT
        set(value) {
            field = value
            val tracks = currentTracks
            listeners.forEach { it.onTracksChanged(tracks) }
        }

    val currentTracks: Tracks
        get() = Tracks(groups.map { group ->
            val override = trackSelectionParameters.overrides[group]
            val disabled = group.type in trackSelectionParameters.disabledTrackTypes
            val selected = BooleanArray(group.length) { i ->
                when {
                    disabled -> false
                    override != null -> i in override.trackIndices
                    else -> group.type == C.TRACK_TYPE_VIDEO
                }
            }
            Tracks.Group(group, selected)
        })

    fun addListener(listener: Player.Listener) { listeners.add(listener) }
    fun removeListener(listener: Player.Listener) { listeners.remove(listener) }

    fun setMediaItem(item: MediaItem) {
        mediaItem = item
        groups = emptyList()
        basePosition = 0L
        duration = C.TIME_UNSET
    }

    fun prepare() {
        // With no media item, prepare does nothing here and the state stays IDLE, while the
        // library moves to ENDED.
        val item = mediaItem ?: return
        val generation = ++loadGeneration
        setState(Player.STATE_BUFFERING)
        thread(isDaemon = true, name = "ExoPlayerLoader") {
            val result = runCatching { load(item) }
            handler.post {
                if (released || generation != loadGeneration) return@post
                result.onSuccess { (video, total) ->
                    val text = item.subtitleConfigurations.mapIndexed { i, s ->
                        TrackGroup(C.TRACK_TYPE_TEXT, Format(s.label, 0))
                    }
                    groups = listOfNotNull(video) + text
                    duration = total
                    baseClock = SystemClock.uptimeMillis()
                    setState(Player.STATE_READY)
                    val tracks = currentTracks
                    listeners.forEach { it.onTracksChanged(tracks) }
                    notifyPlaying()
                    tick()
                }.onFailure { e ->
                    val error = e as? PlaybackException
                        ?: PlaybackException(e.message, e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
                    setState(Player.STATE_IDLE)
                    listeners.forEach { it.onPlayerError(error) }
                }
            }
        }
    }

    fun play() { playWhenReady = true }
    fun pause() { playWhenReady = false }

    fun seekTo(positionMs: Long) {
        basePosition = if (duration > 0) positionMs.coerceIn(0L, duration) else positionMs.coerceAtLeast(0L)
        baseClock = SystemClock.uptimeMillis()
        if (playbackState == Player.STATE_ENDED && basePosition < duration) setState(Player.STATE_READY)
    }

    fun setPlaybackSpeed(speed: Float) {
        basePosition = currentPosition
        baseClock = SystemClock.uptimeMillis()
        playbackSpeed = speed
    }

    fun stop() {
        loadGeneration++
        basePosition = currentPosition
        setState(Player.STATE_IDLE)
    }

    fun release() {
        stop()
        released = true
        listeners.clear()
        handler.removeCallbacksAndMessages(null)
    }

    private fun tick() {
        if (released || playbackState != Player.STATE_READY) return
        if (isPlaying && duration > 0 && currentPosition >= duration) {
            basePosition = duration
            setState(Player.STATE_ENDED)
            return
        }
        // ENDED is found by polling every 250 ms, so it can come up to that late.
        handler.postDelayed({ tick() }, 250)
    }

    private fun setState(state: Int) {
        if (playbackState == state) return
        val wasPlaying = isPlaying
        if (wasPlaying) basePosition = currentPosition
        playbackState = state
        listeners.forEach { it.onPlaybackStateChanged(state) }
        if (wasPlaying != isPlaying) {
            baseClock = SystemClock.uptimeMillis()
            listeners.forEach { it.onIsPlayingChanged(isPlaying) }
        }
    }

    private var lastPlaying = false
    private fun notifyPlaying() {
        val now = isPlaying
        if (now != lastPlaying) {
            lastPlaying = now
            listeners.forEach { it.onIsPlayingChanged(now) }
        }
        if (now) tick()
    }

    /** Reads the playlist: the video variants of a master playlist and the summed #EXTINF. */
    private fun load(item: MediaItem): Pair<TrackGroup?, Long> {
        val text = fetch(item.uri)
        if (!text.trimStart().startsWith("#EXTM3U")) return null to C.TIME_UNSET
        val lines = text.lines().map { it.trim() }
        val variants = ArrayList<Pair<Format, String>>()
        lines.forEachIndexed { i, line ->
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                val res = Regex("RESOLUTION=(\\d+)x(\\d+)").find(line)?.groupValues
                val uri = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return@forEachIndexed
                val height = res?.get(2)?.toInt() ?: 0
                variants += Format(if (height > 0) "${height}p" else null, height) to
                    URL(URL(item.uri), uri).toString()
            }
        }
        val mediaText = if (variants.isEmpty()) text else fetch(variants.first().second)
        val total = Regex("#EXTINF:([0-9.]+)").findAll(mediaText).sumOf { it.groupValues[1].toDouble() }
        val group = if (variants.isEmpty()) TrackGroup(C.TRACK_TYPE_VIDEO, Format(null, 0))
        else TrackGroup(C.TRACK_TYPE_VIDEO, *variants.map { it.first }.toTypedArray())
        return group to (total * 1000).toLong()
    }

    private fun fetch(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        try {
            if (conn.responseCode !in 200..299) {
                throw PlaybackException("Response code: ${conn.responseCode}", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
            }
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }
}
