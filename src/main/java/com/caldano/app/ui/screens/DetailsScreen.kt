/*
 * Shows the detail page for one series: a poster header with back and favorite buttons, the title
 * and an episode-count chip, then Watch and Download buttons and a collapsible description. When
 * the screen first composes for an animeId, it fetches series info from the repository and fills
 * local state with the poster, description, episode list and first playable URL. Until that fetch
 * ends, a spinner shows and the poster passed in is used. The favorite state comes from the
 * library manager's favorites flow, so toggling it redraws the heart. Downloading passes a
 * permission check that depends on the SDK version, and the dialog opens only once episodes are
 * loaded and the downloads folder exists.
 */
package com.caldano.app.ui.screens

import android.Manifest
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.caldano.app.data.local.LibraryManager
import com.caldano.app.data.model.AnimeItem
import com.caldano.app.data.model.EpisodeItem
import com.caldano.app.data.repository.AnimeRepository
import com.caldano.app.ui.components.DownloadDialog
import com.caldano.app.ui.components.accentOrange
import com.caldano.app.ui.components.rowBg
import com.caldano.app.utils.DownloadManager

/**
 * The caller supplies the id, title and optional poster; onWatch receives the id, the title and
 * the embed URL picked for the first episode.
 */
@Composable
fun DetailsScreen(
    animeId: Int,
    animeTitle: String,
    animePoster: String?,
    onBack: () -> Unit,
    onWatch: (Int, String, String) -> Unit
) {
    val context = LocalContext.current

    val libraryManager = LibraryManager.getInstance(context)
    // Collecting the flow as state recomposes the screen whenever favorites change elsewhere, and
    // isFavorite matches on id alone, so an entry saved with an older title or poster still
    // counts.
    val favoritesList by libraryManager.favorites.collectAsState()
    val isFavorite = favoritesList.any { it.id == animeId }

    // Seeded with the poster from the caller so the header image can load at once; the fetch below
    // may replace it.
    var seriesPoster by remember { mutableStateOf(animePoster) }
    var description by remember { mutableStateOf<String?>(null) }
    var episodesLabel by remember { mutableStateOf<String?>(null) }
    var firstEpisodeUrl by remember { mutableStateOf<String?>(null) }
    var episodeItems by remember { mutableStateOf<List<EpisodeItem>>(emptyList()) }
    var loadingDetails by remember { mutableStateOf(true) }
    var showDownloadDialog by remember { mutableStateOf(false) }
    var descriptionExpanded by remember { mutableStateOf(false) }
    // This flag is only ever set to true, never reset, so once overflow has been seen the toggle
    // stays visible after expanding, when the text no longer overflows.
    var hasMoreDescription by remember { mutableStateOf(false) }

    // The checks run in order: no loaded episodes blocks first, then a null from
    // ensureDownloadsDir, which this code treats as failure to create the folder. This is a lambda
    // declared before the launchers because their result callbacks call it.
    val openDownloadDialog: () -> Unit = {
        if (episodeItems.isEmpty()) {
            Toast.makeText(context, "Episode list is still loading, try again in a moment", Toast.LENGTH_SHORT).show()
        } else if (DownloadManager.ensureDownloadsDir(context) == null) {
            Toast.makeText(context, "Could not create the CaldaNo folder", Toast.LENGTH_SHORT).show()
        } else {
            showDownloadDialog = true
        }
    }

    // Used only below API 30, where the write permission is a runtime grant whose result arrives
    // as a boolean.
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openDownloadDialog()
        else Toast.makeText(context, "Storage permission is required to download episodes", Toast.LENGTH_SHORT).show()
    }
    // Used from API 30 on, where access is granted on a settings screen; the activity result
    // itself is ignored and the permission is checked again on return.
    val storageSettingsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        if (DownloadManager.hasStoragePermission(context)) openDownloadDialog()
        else Toast.makeText(context, "Storage access is required to download episodes", Toast.LENGTH_SHORT).show()
    }

    // Keyed on animeId, so the fetch runs once per series rather than on every recomposition.
    LaunchedEffect(animeId) {
        try {
            val repo = AnimeRepository()
            val result = repo.getSeriesInfo(animeId)
            // A failed Result skips this block and leaves the initial state; the spinner is still
            // cleared in finally.
            result.getOrNull()?.let { res ->
                val info = res.data
                val anime = info?.anime
                description = anime?.description
                // Keeps the caller's poster when the response has none.
                seriesPoster = anime?.poster ?: animePoster
                val episodes = info?.episodes ?: emptyList()
                episodeItems = episodes
                // Twelve episodes give "12 Episodes"; an empty list gives null, which hides the
                // header chip.
                episodesLabel = when {
                    episodes.isNotEmpty() -> "${episodes.size} Episodes"
                    else -> null
                }
                // Tries episode number 1's sub link, then episode 1's dub link, then the first
                // episode in list order that has either. If episode 1 has only a dub and episode 2
                // has a sub, episode 1's dub is chosen.
                firstEpisodeUrl = episodes.firstOrNull { it.number == 1 }?.embed_url?.sub
                    ?: episodes.firstOrNull { it.number == 1 }?.embed_url?.dub
                    ?: episodes.firstNotNullOfOrNull { it.embed_url?.sub ?: it.embed_url?.dub }
            }
        } catch (_: Throwable) {
            // Metadata is best-effort; keep showing the basic details.
        } finally {
            // Runs on success, on a failed Result and on any thrown error, so the spinner never
            // stays up.
            loadingDetails = false
        }
    }

    // Sends the current poster and episode label, so an item saved after loading carries the
    // fetched values; the library manager decides whether this adds or removes it.
    fun toggleFavorite() {
        libraryManager.toggleFavorite(
            AnimeItem(animeId, animeTitle, seriesPoster, episodesLabel, null)
        )
    }

    // With permission already held the dialog opens directly; otherwise the launcher matching the
    // SDK level is used, and its callback retries openDownloadDialog.
    fun startDownloadFlow() {
        when {
            DownloadManager.hasStoragePermission(context) -> openDownloadDialog()
            Build.VERSION.SDK_INT >= 30 -> storageSettingsLauncher.launch(DownloadManager.storageSettingsIntent(context))
            else -> storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    // A fixed 300dp header sits above a body that scrolls independently.
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F0F13))) {

        Box(
            modifier = Modifier.fillMaxWidth().height(300.dp).background(Color(0xFF17171C))
        ) {
            AsyncImage(
                model = ImageRequest.Builder(context).data(seriesPoster).crossfade(true).build(),
                contentDescription = animeTitle,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The gradient darkens the top and bottom of the poster so the white icons and the
            // title stay readable on bright images.
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent, Color.Black.copy(alpha = 0.85f))
                    ))
            )
            IconButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.TopStart).statusBarsPadding()
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50))
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }

            // The circle behind the heart turns the accent color when the series is a favorite,
            // and the content description flips to match.
            IconButton(
                onClick = { toggleFavorite() },
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding()
                    .padding(8.dp)
                    .background(
                        if (isFavorite) accentOrange else Color.Black.copy(alpha = 0.45f),
                        RoundedCornerShape(50)
                    )
            ) {
                Icon(
                    Icons.Filled.Favorite,
                    contentDescription = if (isFavorite) "Remove from Favorites" else "Add to Favorites",
                    tint = Color.White,
                    modifier = Modifier.size(22.dp)
                )
            }

            Column(
                modifier = Modifier.align(Alignment.BottomStart)
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Text(
                    animeTitle,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Appears only after a load that returned episodes, since the label stays null
                // otherwise.
                episodesLabel?.takeIf { it.isNotBlank() }?.let { label ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        label,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = accentOrange,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.Black.copy(alpha = 0.45f))
                            .padding(horizontal = 12.dp, vertical = 5.dp)
                    )
                }
            }
        }

        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(16.dp)
        ) {
            // The spinner sits above the buttons while loading, but the buttons stay active; their
            // handlers cover the unloaded case.
            if (loadingDetails) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    CircularProgressIndicator(
                        color = accentOrange,
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp
                    )
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // firstEpisodeUrl is read at click time, so a click before loading finishes, or
                // after a failed load, shows the toast instead of navigating.
                Button(
                    onClick = {
                        val playableUrl = firstEpisodeUrl
                        if (!playableUrl.isNullOrBlank()) {
                            onWatch(animeId, animeTitle, playableUrl)
                        } else {
                            Toast.makeText(
                                context,
                                "Could not load a playable source for this anime. Check your connection and try again.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    },
                    modifier = Modifier.weight(1f).height(52.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentOrange),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("▶ Watch Now", style = MaterialTheme.typography.titleMedium) }

                // Goes through the permission flow first; the dialog itself is gated in
                // openDownloadDialog.
                Button(
                    onClick = { startDownloadFlow() },
                    modifier = Modifier.weight(1f).height(52.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = rowBg, contentColor = Color.White),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("📥 Download", style = MaterialTheme.typography.titleMedium) }
            }

            // Shown only when the fetched description is non-blank.
            description?.takeIf { it.isNotBlank() }?.let { desc ->
                Spacer(Modifier.height(20.dp))
                // While collapsed the text is capped at 4 lines; the layout callback checks
                // overflow only then, so a description of 4 lines or fewer never shows the toggle.
                Text(
                    desc,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFFD0D0D8),
                    maxLines = if (descriptionExpanded) Int.MAX_VALUE else 4,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight * 1.25f,
                    onTextLayout = { textLayoutResult ->
                        if (!descriptionExpanded && textLayoutResult.hasVisualOverflow) {
                            hasMoreDescription = true
                        }
                    }
                )
                // The button flips between the collapsed and full views, and its label follows
                // descriptionExpanded.
                if (hasMoreDescription) {
                    TextButton(
                        onClick = { descriptionExpanded = !descriptionExpanded },
                        modifier = Modifier.padding(top = 4.dp)
                    ) {
                        Text(
                            if (descriptionExpanded) "Show Less" else "Read More",
                            color = accentOrange,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }

    // Composed outside the column so it overlays the whole screen; it receives the episode list
    // from the fetch, and dismissing it clears the flag.
    if (showDownloadDialog) {
        DownloadDialog(
            animeId = animeId,
            animeTitle = animeTitle,
            poster = seriesPoster,
            episodes = episodeItems,
            onDismiss = { showDownloadDialog = false }
        )
    }
}
