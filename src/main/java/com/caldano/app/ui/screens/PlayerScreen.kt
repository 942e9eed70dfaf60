/*
 * One remembered ExoPlayer plays the episode named by currentEmbedUrl, the single record of what
 * is playing. Changing that URL, through onSwitchEpisode, reruns extraction, which loads the media
 * item and then publishes stream. The stream-keyed effect then picks a subtitle track and seeks to
 * any pending resume position. A 500ms loop copies the player position into positionMs, which
 * drives the time text, both progress bars and the position handed over when the screen leaves.
 * Sheets for quality, speed, subtitles, style and episodes cover the episode list and write
 * straight into the player, bumping selectionVersion so their marks redraw.
 */
package com.caldano.app.ui.screens

import android.app.Activity
import android.net.Uri
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.caldano.app.data.extractors.ExtractedStream
import com.caldano.app.data.extractors.ExtractorManager
import com.caldano.app.data.local.LibraryManager
import com.caldano.app.data.model.ContinueWatchingItem
import com.caldano.app.data.model.EpisodeSnapshot
import com.caldano.app.data.repository.AnimeRepository
import com.caldano.app.ui.components.accentOrange
import com.caldano.app.ui.components.rowBg
import com.caldano.app.utils.SubtitlePrefs
import com.caldano.app.utils.SubtitleStylePrefs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays one episode of the embed URL it is given, after extraction; the episode list below the
 * video and the Episodes sheet switch to another episode in place.
 */
@Composable
fun PlayerScreen(
    embedUrl: String,
    animeTitle: String,
    animeId: Int?,
    episodes: List<EpisodeSnapshot>,
    episodeIndex: Int,
    resumeMs: Long,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val libraryManager = remember { LibraryManager.getInstance(context) }
    // Built once and reused for every episode the screen plays; the listener effect below is keyed
    // on this instance.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }

    // Starts at the route's URL; only onSwitchEpisode changes it afterwards.
    val currentEmbedUrl = remember { mutableStateOf(embedUrl) }
    // Holds the route's list; series info replaces it only while it is empty.
    val episodeList = remember { mutableStateOf(episodes) }
    val seriesPoster = remember { mutableStateOf<String?>(null) }
    val stream = remember { mutableStateOf<ExtractedStream?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val isBuffering = remember { mutableStateOf(true) }
    val durationMs = remember { mutableStateOf(0L) }
    val positionMs = remember { mutableStateOf(0L) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Starts at the route's resume position. onSwitchEpisode sets it to 0 so that a newly chosen
    // episode starts from the beginning.
    val pendingSeekMs = remember { mutableStateOf(resumeMs) }
    // Track choices live in the player, not in Compose state, so this counter is bumped after each
    // change to make PlayerSheetContent redraw.
    val selectionVersion = remember { mutableStateOf(0) }
    // Kept in Compose state so the chosen speed is applied again to each newly loaded stream.
    val speed = remember { mutableStateOf(1f) }
    val subtitleStyle = remember { mutableStateOf(SubtitlePrefs.load(context)) }
    // Null means no sheet is open; the control labels set it and sheet closing clears it.
    val sheet = remember { mutableStateOf<PlayerSheet?>(null) }

    // The current entry is the one whose sub or dub URL equals the playing URL. When none matches,
    // for example while the list is still empty, the route's index is used, so index 2 gives the
    // third entry.
    val current = episodeList.value.firstOrNull { it.sub == currentEmbedUrl.value || it.dub == currentEmbedUrl.value }
        ?: episodeList.value.getOrNull(episodeIndex)
    val currentEpisodeNumber = current?.n
    // True only when the matched entry's dub URL is the one playing; a fallback entry that matches
    // neither URL gives false.
    val dubMode = current?.dub != null && current.dub == currentEmbedUrl.value
    // Lets the dispose block read the episode number at disposal time rather than the one captured
    // when the effect started.
    val latestEpisodeNumber = rememberUpdatedState(currentEpisodeNumber)

    // Clamps to the known duration, or only to 0 while the duration is unknown. With a duration of
    // 1_440_000, seekTo(1_500_000) goes to 1_440_000 and seekTo(-3_000) goes to 0. positionMs is
    // written at once, so the UI does not wait for the next poll.
    val seekTo: (Long) -> Unit = { ms ->
        val clamped = if (durationMs.value > 0) ms.coerceIn(0L, durationMs.value) else ms.coerceAtLeast(0L)
        exoPlayer.seekTo(clamped)
        positionMs.value = clamped
    }
    // Relative to the player's own position, then clamped by seekTo: +10_000 from 95_000 gives
    // 105_000.
    val seekBy: (Long) -> Unit = { delta -> seekTo(exoPlayer.currentPosition + delta) }
    // Flips playWhenReady on the player; isPlaying.value is not written here.
    val togglePlay: () -> Unit = { exoPlayer.playWhenReady = !exoPlayer.playWhenReady }
    val toggleControls: () -> Unit = { controlsVisible.value = !controlsVisible.value }
    // Keeps the current language and falls back to the other, so in dub mode an episode with only
    // a sub URL plays sub. An entry with neither URL, or the one already playing, only closes the
    // sheet. The resets make the new episode start at 0 and keep the old position from being
    // recorded against it.
    val onSwitchEpisode: (EpisodeSnapshot) -> Unit = { snap ->
        val next = if (dubMode) snap.dub ?: snap.sub else snap.sub ?: snap.dub
        if (next != null && next != currentEmbedUrl.value) {
            pendingSeekMs.value = 0L
            positionMs.value = 0L
            currentEmbedUrl.value = next
        }
        sheet.value = null
    }

    // Without a list from the route, the episodes (and the poster) come from the series.
    LaunchedEffect(animeId) {
        // With no anime id there is no series lookup, so the poster stays null and the list stays
        // as the route gave it.
        if (animeId == null) return@LaunchedEffect
        // A failed lookup is dropped by getOrNull and nothing changes. On success the poster is
        // taken even when the route supplied the list.
        AnimeRepository().getSeriesInfo(animeId).getOrNull()?.data?.let { data ->
            seriesPoster.value = data.anime?.poster
            if (episodeList.value.isEmpty()) {
                // An episode without embed URLs gets null for both, and onSwitchEpisode cannot
                // switch to it.
                episodeList.value = data.episodes.orEmpty().map { EpisodeSnapshot(it.number, it.embed_url?.sub, it.embed_url?.dub) }
            }
        }
    }

    // Keyed on the remembered player, so it runs once. The listener receives the Compose states it
    // may update.
    DisposableEffect(exoPlayer) {
        val listener = PlayerStateListener(isPlaying, controlsVisible, exoPlayer, animeId, isBuffering, durationMs, libraryManager, errorMessage)
        exoPlayer.addListener(listener)
        // The returned object is the effect's result; its dispose runs when the screen leaves.
        PlayerListenerEffect(exoPlayer, listener)
    }

    DisposableEffect(Unit) {
        (context as? Activity)?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            // The position is read fresh here, because the polling loop may already have stopped
            // or be up to 500ms behind.
            positionMs.value = exoPlayer.currentPosition
            // The state holders are passed rather than their values, and the episode number comes
            // from the updated state at this moment.
            PlayerCleanupEffect(
                exoPlayer, context, animeId, latestEpisodeNumber.value, libraryManager, animeTitle,
                currentEmbedUrl, durationMs, positionMs, seriesPoster
            ).dispose()
        }
    }

    // Extraction, then the stream and its subtitle tracks go to the player.
    LaunchedEffect(currentEmbedUrl.value) {
        // Keyed on the URL, so a new URL cancels an extraction still running for the old one
        // before this reset.
        errorMessage.value = null
        isBuffering.value = true
        // Clearing stream ends the previous stream's subtitle and resume effect before the new one
        // loads.
        stream.value = null
        val extracted = ExtractorManager.extract(context, currentEmbedUrl.value)
        // On a null result the spinner stops and the error overlay, with its Go back button,
        // replaces the controls.
        if (extracted == null) {
            isBuffering.value = false
            errorMessage.value = "Could not load a playable stream for this episode."
            return@LaunchedEffect
        }
        // Each subtitle is loaded from its URL as WebVTT, keeping the extractor's label and
        // default flag.
        val subtitles = extracted.subtitles.map {
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.url))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLabel(it.label)
                .setSelectionFlags(if (it.default) C.SELECTION_FLAG_DEFAULT else 0)
                .build()
        }
        exoPlayer.setMediaItem(MediaItem.Builder().setUri(extracted.videoUrl).setSubtitleConfigurations(subtitles).build())
        // The speed chosen earlier, kept in speed, is applied to the new item.
        exoPlayer.setPlaybackSpeed(speed.value)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        // Published last, after prepare, so the stream-keyed effect starts only once the new media
        // item is in place.
        stream.value = extracted
    }

    // Per stream: the default subtitle is picked once its tracks exist, and a resume position is
    // sought once the player is ready.
    DisposableEffect(stream.value) {
        // With no stream, the effect returns an empty dispose result.
        val s = stream.value ?: return@DisposableEffect onDispose { }
        // A mutable Boolean box shared by the listener and the poll, so a subtitle choice made
        // once is not repeated.
        val applied = Ref.BooleanRef()
        val autoSelect = TrackAutoSelectListener(applied, s, exoPlayer)
        exoPlayer.addListener(autoSelect)
        val poll = scope.launch { pollAutoSelect(applied, s, exoPlayer) }
        // A resume job starts only for a positive pending position. The value read now is passed
        // together with its state holder.
        val resume = if (pendingSeekMs.value > 0) scope.launch { resumeAfterSeek(exoPlayer, pendingSeekMs.value, pendingSeekMs) } else null
        // The returned object's dispose runs when stream changes or the screen leaves.
        PlayerScreenDisposeEffect(resume, poll, exoPlayer, autoSelect)
    }

    // Runs until the composable leaves, when the coroutine is cancelled at its next delay.
    LaunchedEffect(Unit) {
        while (true) {
            positionMs.value = exoPlayer.currentPosition
            delay(500)
        }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFF0F0F13))) {
        // A 16:9 area with black behind the video.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
            AndroidView(
                factory = { PlayerView(it).apply { useController = false; player = exoPlayer } },
                modifier = Modifier.fillMaxSize()
                    .pointerInput(isPlaying.value) {
                        detectTapGestures(
                            onTap = PortraitTapHandler(isPlaying.value, toggleControls, togglePlay),
                            onDoubleTap = TapSeekHandler(this, seekBy)
                        )
                    }
                    .pointerInput(durationMs.value) {
                        // Holds the position at drag start; onDragStart reads positionMs each time
                        // a drag begins.
                        val dragStart = Ref.LongRef()
                        detectHorizontalDragGestures(
                            onDragStart = { DragStartRecorder(dragStart, positionMs.value)(it) },
                            onHorizontalDrag = DragSeekHandler(this, durationMs.value, seekTo, dragStart)
                        )
                    },
                update = { view ->
                    val style = subtitleStyle.value
                    view.subtitleView?.setStyle(style.toCaptionStyle())
                    view.subtitleView?.setFractionalTextSize(style.sizeFraction)
                    view.subtitleView?.setBottomPaddingFraction(style.bottomPadding)
                }
            )
            // The spinner is hidden once an error is shown, even if buffering was still marked.
            if (isBuffering.value && errorMessage.value == null) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = accentOrange)
            }
            val error = errorMessage.value
            // The error overlay takes precedence over both the full controls and the thin bar.
            if (error != null) {
                Column(Modifier.align(Alignment.Center).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, color = Color.White)
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = onBack) { GoBackLabel.invoke(this) }
                }
            } else if (controlsVisible.value) {
                PlayerControls(animeTitle, currentEpisodeNumber, isPlaying.value, positionMs.value, durationMs.value, seekTo, togglePlay, toggleControls, onBack, sheet)
            } else {
                ThinProgressBar(positionMs.value, durationMs.value, seekTo)
            }
        }

        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(animeTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Color.White)
            // No episode line is shown when the current episode number is unknown.
            currentEpisodeNumber?.let { Text("Episode $it", color = accentOrange) }
        }
        val items = episodeList.value
        val episodeRow = portraitPlayerContentEpisodeItem(items, currentEmbedUrl.value, onSwitchEpisode, dubMode)
        Box(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
                // Rows are keyed by episode number, so two entries with the same number would be
                // rejected by the list.
                items(items.size, key = { items[it].n }) { i -> episodeRow(this, i) }
            }
            // The sheet is drawn in the box holding the list, covering the list but not the video.
            sheet.value?.let { kind ->
                PlayerSheetContent(
                    kind, exoPlayer, selectionVersion, speed, subtitleStyle, stream.value, items,
                    currentEpisodeNumber, onSwitchEpisode, onClose = { sheet.value = null }
                )
            }
        }
    }
}

/**
 * Full controls drawn over the video: a dimmed layer, a title and back row, a centre play or pause
 * button, and a bottom column with the time, a scrub bar and the sheet labels.
 */
@Composable
private fun BoxScope.PlayerControls(
    title: String,
    episodeNumber: Int?,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    seekTo: (Long) -> Unit,
    togglePlay: () -> Unit,
    toggleControls: () -> Unit,
    onBack: () -> Unit,
    sheet: MutableState<PlayerSheet?>
) {
    // The dimmed layer is composed first, so the buttons drawn after it take their own taps, while
    // a tap anywhere else on it hides the controls.
    Box(
        Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.45f))
            .pointerInput(Unit) { detectTapGestures(onTap = ToggleControlsTap(toggleControls)) }
    )
    Row(Modifier.align(Alignment.TopStart).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { PlayerBackIcon.invoke() }
        Column {
            Text(title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1)
            episodeNumber?.let { Text("Episode $it", color = Color(0xFFB0B0B8), style = MaterialTheme.typography.labelSmall) }
        }
    }
    IconButton(onClick = togglePlay, modifier = Modifier.align(Alignment.Center).size(72.dp)) {
        if (isPlaying) Icon(Icons.Filled.Pause, "Pause", Modifier.size(64.dp), Color.White)
        else PlayIcon.invoke()
    }
    Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(horizontal = 8.dp)) {
        // Holds a fraction while the user scrubs and null otherwise, when the bar follows the
        // position.
        val preview = remember { mutableStateOf<Float?>(null) }
        // A preview wins over the position. Otherwise 300_000 of 1_200_000 gives 0.25, and an
        // unknown duration gives 0.
        val fraction = preview.value ?: if (durationMs > 0) positionMs.toFloat() / durationMs else 0f
        Text("${formatTime(positionMs)} / ${formatTime(durationMs)}", color = Color.White, style = MaterialTheme.typography.labelSmall)
        Box(
            Modifier.fillMaxWidth().height(20.dp)
                .pointerInput(durationMs) { awaitEachGesture { scrubGesture(seekTo, durationMs, preview) } },
            contentAlignment = Alignment.CenterStart
        ) {
            Box(Modifier.fillMaxWidth().height(4.dp).background(Color(0x66FFFFFF)))
            // Clamped so that a position briefly past the duration still fills at most the full
            // width.
            Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).background(accentOrange))
        }
        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            // Each label opens its sheet by writing it into sheet.
            listOf(
                "Quality" to PlayerSheet.QUALITY, "Speed" to PlayerSheet.SPEED, "Subtitles" to PlayerSheet.SUBTITLES,
                "Style" to PlayerSheet.SUBTITLE_STYLE, "Episodes" to PlayerSheet.EPISODES
            ).forEach { (label, kind) ->
                Text(
                    label, color = Color.White, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.clickable { sheet.value = kind }.padding(6.dp)
                )
            }
        }
    }
}

/** The slim bar shown while the controls are hidden; dragging it seeks too. */
@Composable
private fun BoxScope.ThinProgressBar(positionMs: Long, durationMs: Long, seekTo: (Long) -> Unit) {
    // -1 marks "no drag in progress", the counterpart of null in PlayerControls.
    val preview = remember { mutableStateOf(-1f) }
    val fraction = if (preview.value >= 0f) preview.value else if (durationMs > 0) positionMs.toFloat() / durationMs else 0f
    Box(
        Modifier.align(Alignment.BottomStart).fillMaxWidth().height(12.dp)
            .pointerInput(durationMs) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // The touch point as a share of the bar's width: a press at 270px on a 1080px
                    // bar gives 0.25, and points outside the bar clamp to 0 or 1.
                    val dragged = Ref.FloatRef().apply { element = (down.position.x / size.width).coerceIn(0f, 1f) }
                    drag(down.id, scrubBarDrag(dragged, this, preview))
                    // Seeks once, on release, to that fraction of the duration: 0.25 of 1_440_000
                    // is 360_000.
                    seekTo((dragged.element * durationMs).toLong())
                    // Clearing the preview lets the bar follow the player again.
                    preview.value = -1f
                }
            },
        contentAlignment = Alignment.BottomStart
    ) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(3.dp).background(accentOrange))
    }
}

/**
 * Bottom sheet over a dimmed layer whose tap closes it. The body depends on kind, and every choice
 * writes straight to the player or to the passed states.
 */
@Composable
private fun PlayerSheetContent(
    kind: PlayerSheet,
    exoPlayer: ExoPlayer,
    selectionVersion: MutableState<Int>,
    speed: MutableState<Float>,
    subtitleStyle: MutableState<SubtitleStylePrefs>,
    stream: ExtractedStream?,
    episodes: List<EpisodeSnapshot>,
    currentEpisodeNumber: Int?,
    onSwitchEpisode: (EpisodeSnapshot) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Read so that a new selection redraws the marks.
    selectionVersion.value
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onClose)) {
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 420.dp)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(Color(0xFF17171C))
                .clickable(enabled = false) {}
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SheetDragHandle.invoke()
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
                when (kind) {
                    PlayerSheet.QUALITY -> {
                        // Groups come from the player's current tracks, so before tracks are known
                        // only Auto is listed.
                        val video = exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
                        // Auto means no video group has an override in the player's selection
                        // parameters.
                        val auto = video.none { g -> exoPlayer.trackSelectionParameters.overrides.containsKey(g.mediaTrackGroup) }
                        SheetRow("Auto", auto, qualitySheetClearOverrides(exoPlayer, selectionVersion))
                        video.forEach { group ->
                            (0 until group.length).sortedByDescending { group.getTrackFormat(it).height }.forEach { i ->
                                val format = group.getTrackFormat(i)
                                SheetRow(
                                    format.label ?: "${format.height}p",
                                    !auto && group.isTrackSelected(i),
                                    qualitySheetSelectTrack(exoPlayer, group, i, selectionVersion)
                                )
                            }
                        }
                    }
                    PlayerSheet.SPEED -> {
                        // Writes both the state, which is applied again to later streams, and the
                        // player.
                        val onSpeed: (Float) -> Unit = { s -> speed.value = s; exoPlayer.setPlaybackSpeed(s) }
                        listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { s ->
                            SheetRow(if (s == 1f) "Normal" else "${s}x", speed.value == s, SpeedSelect(onSpeed, s))
                        }
                    }
                    PlayerSheet.SUBTITLES -> {
                        val text = exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
                        // Off, or no index, clears text overrides and disables the text type. A
                        // track choice enables text and overrides with the first track of the
                        // chosen group. Either way the version bump redraws the marks.
                        val onSelect: (Int?, Boolean) -> Unit = { index, off ->
                            val builder = exoPlayer.trackSelectionParameters.buildUpon()
                            exoPlayer.trackSelectionParameters = if (off || index == null) {
                                builder.clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                            } else {
                                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .setOverrideForType(TrackSelectionOverride(text[index].mediaTrackGroup, listOf(0))).build()
                            }
                            selectionVersion.value = selectionVersion.value + 1
                        }
                        // Off is marked when no text group is selected.
                        SheetRow("Off", text.none { it.isSelected }, SubtitleOffSelect(onSelect))
                        text.forEachIndexed { i, group ->
                            SheetRow(group.getTrackFormat(0).label ?: "Track ${i + 1}", group.isSelected, SubtitleTrackSelect(onSelect, i))
                        }
                        // The note appears only when the loaded stream has no subtitles; while
                        // stream is still null nothing is shown.
                        if (stream != null && stream.subtitles.isEmpty()) {
                            Text("This stream has no subtitles.", color = Color(0xFF8E8E98))
                        }
                    }
                    // Every style change is saved immediately through SubtitlePrefs.
                    PlayerSheet.SUBTITLE_STYLE -> SubtitleStyleSheet(subtitleStyle) { SubtitlePrefs.save(context, it) }
                    // The episode tap goes through onSwitchEpisode, which also closes the sheet.
                    PlayerSheet.EPISODES -> EpisodesSheet(episodes, currentEpisodeNumber) { snap ->
                        SwitchEpisodeAction(onSwitchEpisode, snap)()
                    }
                }
            }
        }
    }
}

/**
 * Controls for the subtitle style: two sliders, three colour rows, edge chips, font chips and a
 * reset button. Each change updates draft and is passed to onApply.
 */
@Composable
private fun SubtitleStyleSheet(draft: MutableState<SubtitleStylePrefs>, onApply: (SubtitleStylePrefs) -> Unit) {
    val style = draft.value
    Text("Text size", color = Color.White)
    // The size fraction ranges from 0.03 to 0.15 and the bottom padding from 0 to 0.25.
    Slider(style.sizeFraction, SubtitleTextSizeChange(onApply, draft), valueRange = 0.03f..0.15f)
    Text("Bottom padding", color = Color.White)
    Slider(style.bottomPadding, SubtitlePaddingChange(onApply, draft), valueRange = 0f..0.25f)
    // Colours are ARGB longs compared by equality, so a saved colour not in the list shows no
    // swatch as selected.
    val colors = listOf(0xFFFFFFFF, 0xFFFFEB3B, 0xFF00E5FF, 0xFF000000)
    ColorChoices("Text colour", colors, style.textColor, SubtitleTextColorChange(onApply, draft))
    ColorChoices("Background", listOf(0x00000000L, 0x80000000L, 0xFF000000), style.bgColor, SubtitleBackgroundColorChange(onApply, draft))
    ColorChoices("Outline colour", colors, style.edgeColor, SubtitleOutlineColorChange(onApply, draft))
    Text("Edge", color = Color.White)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("None" to CaptionStyleCompat.EDGE_TYPE_NONE, "Outline" to CaptionStyleCompat.EDGE_TYPE_OUTLINE, "Shadow" to CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW)
            .forEach { (label, type) ->
                FilterChip(style.edgeType == type, SubtitleEdgeTypeSelect(type, onApply, draft), label = { Text(label) })
            }
    }
    Text("Font", color = Color.White)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The font is stored as its index in this list: Default 0, Sans 1, Serif 2, Mono 3.
        listOf("Default", "Sans", "Serif", "Mono").forEachIndexed { font, label ->
            FilterChip(style.font == font, SubtitleFontSelect(font, onApply, draft), label = { Text(label) })
        }
    }
    TextButton(onClick = ResetSubtitleStyleAction(onApply, draft)) { ResetSubtitleStyleLabel.invoke(this) }
}

/**
 * One row of round swatches. The selected one is drawn larger at 34dp instead of 28dp, inside a
 * 3dp accent ring.
 */
@Composable
private fun ColorChoices(label: String, colors: List<Long>, selected: Long, onPick: (Long) -> Unit) {
    Text(label, color = Color.White)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 6.dp)) {
        colors.forEach { c ->
            Box(
                Modifier.size(if (c == selected) 34.dp else 28.dp).clip(RoundedCornerShape(50))
                    .background(if (c == selected) accentOrange else rowBg).padding(3.dp)
                    .clip(RoundedCornerShape(50)).background(Color(c.toInt()))
                    .clickable { onPick(c) }
            )
        }
    }
}

/** Episodes in ranges of 50, the current one marked. */
@Composable
private fun EpisodesSheet(episodes: List<EpisodeSnapshot>, currentEpisodeNumber: Int?, onSelect: (EpisodeSnapshot) -> Unit) {
    // Indices are split into chunks of 50, each labelled by the episode numbers at its ends.
    // Episodes numbered 1 to 120 give 1-50, 51-100 and 101-120.
    val ranges = episodes.indices.chunked(50).map { EpisodeRange(episodes[it.first()].n, episodes[it.last()].n, it.first(), it.last()) }
    val rangeIndex = remember {
        // Opens on the range holding the current episode; with no match, or no current number,
        // indexOfFirst gives -1, which becomes 0. It is remembered once, so a later list change
        // does not move it.
        mutableStateOf(ranges.indexOfFirst { r -> currentEpisodeNumber in (r.start..r.end) }.coerceAtLeast(0))
    }
    // The range chips appear only when there is more than one range.
    if (ranges.size > 1) {
        val setRange = RangeIndexSetter(rangeIndex)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(ranges.size) { i ->
                FilterChip(rangeIndex.value == i, { setRange(i) }, label = { Text("${ranges[i].start}-${ranges[i].end}") })
            }
        }
    }
    // An empty episode list has no ranges, so nothing more is drawn.
    val range = ranges.getOrNull(rangeIndex.value) ?: return
    // subList's end is exclusive, hence the +1.
    val shown = episodes.subList(range.firstIndex, range.lastIndex + 1)
    // Five fixed columns, at most 320dp high.
    LazyVerticalGrid(
        GridCells.Fixed(5),
        Modifier.fillMaxWidth().heightIn(max = 320.dp).padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        EpisodesSheetGridContent(shown, currentEpisodeNumber, onSelect)(this)
    }
}

/**
 * A full-width clickable row; the selected row is tinted and ends with a check mark.
 */
@Composable
private fun SheetRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (selected) accentOrange.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 pushes the check mark to the row's end.
        Text(label, color = if (selected) accentOrange else Color.White, modifier = Modifier.weight(1f).fillMaxHeight())
        if (selected) Text("✓", color = accentOrange)
    }
}

/**
 * Minutes are not split into hours: 3_725_000 ms gives "62:05", and negative values give "0:00".
 */
private fun formatTime(ms: Long): String {
    val total = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(total / 60, total % 60)
}

/** Applies one change to the draft style and hands the result on. */
internal fun updateSubtitleStyle(
    onApply: (SubtitleStylePrefs) -> Unit,
    draft: MutableState<SubtitleStylePrefs>,
    transform: (SubtitleStylePrefs) -> SubtitleStylePrefs
) {
    // The draft is replaced first, so the value handed to onApply is the same one the sheet
    // redraws with.
    draft.value = transform(draft.value)
    onApply(draft.value)
}

/**
 * Selects the stream's default subtitle track (or its first) once the player lists the text
 * tracks; a stream without subtitles needs nothing.
 */
internal fun tryAutoSelect(applied: Ref.BooleanRef, stream: ExtractedStream, exoPlayer: ExoPlayer) {
    // Once the flag is set, later calls do nothing.
    if (applied.element) return
    // The default subtitle is preferred; otherwise the first subtitle is used.
    val wanted = stream.subtitles.firstOrNull { it.default } ?: stream.subtitles.firstOrNull()
    if (wanted == null) {
        // A stream with no subtitles is marked done, so later calls stop at once.
        applied.element = true
        return
    }
    val text = exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
    // Returns without marking when the player has not listed text tracks yet, so a later call can
    // try again.
    if (text.isEmpty()) return
    // Matched by the label of each group's first format; with no match, the first text group is
    // used.
    val group = text.firstOrNull { it.getTrackFormat(0).label == wanted.label } ?: text.first()
    // Marked before the parameters are written, so any call that arrives during the write finds
    // the work done.
    applied.element = true
    // Makes the same change as choosing a track in the subtitles sheet: text enabled and the
    // group's first track overridden.
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(0)))
        .build()
}

/**
 * Records where the episode was left in Continue Watching. An episode played to its end was
 * already removed there and is not added back.
 */
internal fun saveProgress(
    animeId: Int?,
    currentEpisodeNumber: Int?,
    libraryManager: LibraryManager,
    animeTitle: String,
    currentEmbedUrl: MutableState<String>,
    durationMs: MutableState<Long>,
    positionMs: MutableState<Long>,
    seriesPoster: MutableState<String?>
) {
    val url = currentEmbedUrl.value
    // Without an anime id or an episode number, nothing is recorded.
    if (animeId == null || currentEpisodeNumber == null) return
    val position = positionMs.value
    val duration = durationMs.value
    // A position at or past a known duration is not recorded; a duration of 1_440_000 with
    // position 1_440_000 returns here. An unknown duration of 0 never blocks saving.
    if (duration > 0 && position >= duration) return
    // The poster comes from series info and stays null if that never loaded. The playing embed URL
    // is stored, so resuming can reopen it.
    libraryManager.addContinueWatching(
        ContinueWatchingItem(animeId, animeTitle, seriesPoster.value, currentEpisodeNumber, url, position)
    )
}
