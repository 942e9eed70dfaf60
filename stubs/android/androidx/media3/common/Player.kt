// Stand-in for androidx.media3 (AARs that Maven Central does not serve). The video renderer is
// not rebuilt: nothing is decoded. ExoPlayer reads the HLS playlists over HTTP for the variants
// and the duration, moves through its states on the main Looper's clock and calls its listeners.
package androidx.media3.common

import android.net.Uri

interface Player {
    /**
     * Only four callbacks, all no-ops by default; the library's Listener has many more.
     */
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onTracksChanged(tracks: Tracks) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val TRACK_TYPE_VIDEO = 2
    const val TRACK_TYPE_TEXT = 3
    const val SELECTION_FLAG_DEFAULT = 1
}

object MimeTypes {
    const val TEXT_VTT = "text/vtt"
}

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    val errorCodeName: String
        get() = when (errorCode) {
            ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
            ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
            else -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
        }

    companion object {
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_PARSING_MANIFEST_MALFORMED = 3002
    }
}

/**
 * Only a label and a height; the library's Format has a builder and many more fields.
 */
class Format(val label: String?, val height: Int)

/**
 * The type is passed in here; the library takes it from the formats' MIME types.
 */
class TrackGroup(val type: Int, vararg formats: Format) {
    private val formats = formats.toList()
    val length: Int get() = formats.size
    fun getFormat(index: Int): Format = formats[index]
}

class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndices: List<Int>) {
    val type: Int get() = mediaTrackGroup.type
}

class TrackSelectionParameters private constructor(
    val overrides: Map<TrackGroup, TrackSelectionOverride>,
    val disabledTrackTypes: Set<Int>
) {
    fun buildUpon() = Builder(overrides, disabledTrackTypes)

    class Builder internal constructor(overrides: Map<TrackGroup, TrackSelectionOverride>, disabled: Set<Int>) {
        private val overrides = LinkedHashMap(overrides)
        private val disabled = HashSet(disabled)

        fun clearOverridesOfType(type: Int) = apply { overrides.keys.removeAll { it.type == type } }
        fun setOverrideForType(override: TrackSelectionOverride) = apply {
            clearOverridesOfType(override.type)
            overrides[override.mediaTrackGroup] = override
        }
        fun setTrackTypeDisabled(type: Int, disabled: Boolean) = apply {
            if (disabled) this.disabled.add(type) else this.disabled.remove(type)
        }
        fun build() = TrackSelectionParameters(overrides.toMap(), disabled.toSet())
    }

    companion object {
        val DEFAULT = TrackSelectionParameters(emptyMap(), emptySet())
    }
}

class Tracks(val groups: List<Group>) {
    class Group(val mediaTrackGroup: TrackGroup, private val selected: BooleanArray) {
        val type: Int get() = mediaTrackGroup.type
        val length: Int get() = mediaTrackGroup.length
        val isSelected: Boolean get() = selected.any { it }
        fun getTrackFormat(index: Int): Format = mediaTrackGroup.getFormat(index)
        fun isTrackSelected(index: Int): Boolean = selected[index]
    }
}

class MediaItem private constructor(val uri: String, val subtitleConfigurations: List<SubtitleConfiguration>) {
    class SubtitleConfiguration private constructor(
        val uri: Uri, val mimeType: String?, val label: String?, val selectionFlags: Int
    ) {
        class Builder(private val uri: Uri) {
            private var mimeType: String? = null
            private var label: String? = null
            private var flags = 0
            fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
            fun setLabel(label: String?) = apply { this.label = label }
            fun setSelectionFlags(flags: Int) = apply { this.flags = flags }
            fun build() = SubtitleConfiguration(uri, mimeType, label, flags)
        }
    }

    class Builder {
        private var uri = ""
        private var subtitles: List<SubtitleConfiguration> = emptyList()
        fun setUri(uri: String) = apply { this.uri = uri }
        fun setSubtitleConfigurations(configs: List<SubtitleConfiguration>) = apply { subtitles = configs }
        fun build() = MediaItem(uri, subtitles)
    }
}
