/*
 * Builds the Settings screen: a scrolling list of option rows grouped under section headers, three
 * informational dialogs, a cache size readout and an update badge. SettingsScreen keeps all of its
 * UI state in remembered Compose state. Each row's click either flips a dialog flag, opens a link
 * through openUrl, empties the cache through clearCacheNow or starts an update check. The cache
 * size comes from measureCache, which one LaunchedEffect runs off the main thread, and the badge
 * comes from UpdateManager's config in a second effect. SettingsOption carries a row's text, icon
 * and action, and SettingsRow draws it with an optional badge and trailing text.
 */
package com.caldano.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldano.app.ui.components.AppTopBar
import com.caldano.app.ui.components.SectionHeader
import com.caldano.app.ui.components.accentOrange
import com.caldano.app.utils.DownloadManager
import com.caldano.app.utils.UpdateManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** App and external cache directories, when present. */
private fun cacheDirs(context: Context): List<File> =
    listOfNotNull(context.cacheDir, context.externalCacheDir)

/**
 * Sums the sizes of regular files only; directory entries add nothing. Any error during the walk,
 * such as a permission failure, reports 0 instead of a partial total.
 */
internal fun measureCache(context: Context): Long = runCatching {
    // walkBottomUp yields the directory itself and every nested entry, so files at any depth are
    // counted once each. For example, a 3000-byte file in the internal cache and a 2000-byte file
    // deep inside the external one total 5000, and a directory that does not exist contributes 0.
    cacheDirs(context).sumOf { dir ->
        if (!dir.exists()) 0L else dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
    }
}.getOrDefault(0L)

/**
 * Only the children of each cache directory are deleted, so the directories themselves stay in
 * place. A file that fails to delete does not throw, so the size still drops to 0 and the success
 * toast still shows. This runs on the calling thread, which is the main thread when triggered by a
 * click.
 */
internal fun clearCacheNow(context: Context, setCacheBytes: (Long) -> Unit) {
    // One try covers both directories, so an exception while clearing the first one skips the
    // second, leaves the shown size unchanged and shows the failure toast instead.
    try {
        // listFiles returns null for a directory that cannot be listed, and the safe call then
        // skips it without an error, so that directory is treated as cleared.
        cacheDirs(context).forEach { dir ->
            if (dir.exists()) dir.listFiles()?.forEach { it.deleteRecursively() }
        }
        // This is reached only if no exception was thrown. The shown size stays 0 until the screen
        // re-measures, because cacheRefresh is not bumped here.
        setCacheBytes(0L)
        Toast.makeText(context, "Cache cleared successfully", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // The failure path never calls setCacheBytes, so the last measured size stays on screen.
        Toast.makeText(context, "Failed to clear cache", Toast.LENGTH_SHORT).show()
    }
}

/**
 * startActivity throws ActivityNotFoundException when no app handles the URI. Uri.parse does not
 * validate the string, so a bad URL ends up in this same toast.
 */
internal fun openUrl(context: Context, url: String) {
    try {
        // ACTION_VIEW with the parsed URI lets the system pick an app that handles its scheme,
        // such as a browser for an https link. The intent carries no extra flags.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        Toast.makeText(context, "No app found to open link", Toast.LENGTH_SHORT).show()
    }
}

/** The setters that the dialog actions call: each writes one dialog's visibility flag. */
internal fun setShowGuideDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowHelpDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowPrivacyDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Takes no parameters: it reads its context from the composition and owns all of its own state, so
 * a caller only has to place it.
 */
@Composable
fun SettingsScreen() {
    // This context is captured by every click lambda and by both effects below, and it is what
    // measureCache, clearCacheNow and openUrl receive.
    val context = LocalContext.current
    // This scope is cancelled when SettingsScreen leaves composition. Any update check launched
    // through it is cancelled with it.
    val scope = rememberCoroutineScope()

    // Each dialog has its own flag, set true by its row and cleared by its button or by a
    // dismissal. Because these use remember rather than rememberSaveable, all three reset to false
    // when the activity is recreated.
    var showGuideDialog by remember { mutableStateOf(false) }
    var showHelpDialog by remember { mutableStateOf(false) }
    var showPrivacyDialog by remember { mutableStateOf(false) }
    // Both badge inputs start false, so the Check for Updates row shows no badge until the update
    // effect has written them.
    var hasUpdate by remember { mutableStateOf(false) }
    var showUpdateBadge by remember { mutableStateOf(false) }
    // 0 until the first measurement completes. It is formatted with DownloadManager.formatBytes
    // for the Clear Cache row.
    var cacheBytes by remember { mutableStateOf(0L) }
    // Read once per composition lifetime. A missing, null or blank versionName falls back to
    // "1.1.0".
    val appVersion = remember {
        // getOrNull turns any exception from the package lookup into null, so it reaches the same
        // fallback as a blank name.
        runCatching {
            // The flags-as-Int overload of getPackageInfo is deprecated on newer API levels but
            // still works.
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: "1.1.0"
    }
    // Key that re-runs the cache measurement when changed
    var cacheRefresh by remember { mutableStateOf(0) }

    // Runs once with key 0 when the screen enters composition. The tree walk is disk I/O, so it
    // runs on Dispatchers.IO. Until it finishes, cacheBytes shows its initial 0.
    LaunchedEffect(cacheRefresh) {
        // withContext moves only the walk onto the IO pool. The assignment to cacheBytes happens
        // after it returns, back on the effect's own dispatcher, and that change recomposes the
        // trailing size text.
        cacheBytes = withContext(Dispatchers.IO) { measureCache(context) }
    }

    // Runs once each time the screen enters composition. A null or disabled config leaves both
    // flags false, so no badge appears.
    LaunchedEffect(Unit) {
        // If the screen leaves composition while this effect is suspended, the effect is cancelled
        // and neither flag is written, so returning to the screen starts the check over.
        val config = UpdateManager.fetchUpdateConfig()
        if (config?.enabled == true) {
            // The badge needs both this flag from the config and an available update.
            showUpdateBadge = config.showSettingsUpdateButton
            // hasUpdate is evaluated only for an enabled config, so a null or disabled config
            // never reaches this call.
            hasUpdate = UpdateManager.hasUpdate(context, config)
        }
    }

    // The Scaffold padding is applied before scrolling so content starts below the top bar. The
    // dialogs below each open in their own window, independent of this column.
    Scaffold(topBar = { AppTopBar("Settings") }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            // Rebuilt on every recomposition. The click lambdas capture the state setters declared
            // above.
            val sections = listOf(
                "General" to listOf(
                    SettingsOption(
                        "Guide",
                        "Learn how to use CaldaNo",
                        Icons.Filled.HelpOutline
                    ) { showGuideDialog = true },
                    SettingsOption(
                        "Privacy",
                        "Our commitment to your data privacy",
                        Icons.Filled.Lock
                    ) { showPrivacyDialog = true },
                    SettingsOption(
                        "Join CaldaNo Community",
                        "Join our Telegram community",
                        Icons.Filled.Chat
                    ) { openUrl(context, "https://chat.example/community") },
                    SettingsOption(
                        "Help",
                        "Get support and report issues",
                        Icons.Filled.SupportAgent
                    ) { showHelpDialog = true },
                    SettingsOption(
                        "Clear Cache",
                        "Free up storage space used by images and data",
                        Icons.Filled.DeleteSweep
                    ) { clearCacheNow(context, { cacheBytes = it }) },
                    SettingsOption(
                        "Check for Updates",
                        "Ensure you have the latest features",
                        Icons.Filled.SystemUpdate
                    ) { LaunchUpdateCheckAction(scope, context)() },
                ),
                "About" to listOf(
                    SettingsOption("Developer", "example-dev on GitHub", Icons.Filled.Code) {
                        // Like the community row above, this goes through openUrl, so a device
                        // with no app for the link gets a toast instead of an exception. The App
                        // Version row below has an empty action, so tapping it gives only the
                        // click feedback.
                        openUrl(context, "https://code.example/example-dev")
                    },
                    SettingsOption("App Version", appVersion, Icons.Filled.Info) { },
                ),
            )
            // The top padding is chosen by matching the header text "General".
            sections.forEach { (header, items) ->
                SectionHeader(header, if (header == "General") Modifier.padding(top = 8.dp) else Modifier)
                // The badge and the cache size are attached by matching the option title. Renaming
                // "Check for Updates" or "Clear Cache" silently drops them.
                items.forEach { option ->
                    SettingsRow(
                        title = option.title,
                        subtitle = option.subtitle,
                        icon = option.icon,
                        onClick = option.onClick,
                        badge = if (option.title == "Check for Updates" && hasUpdate && showUpdateBadge)
                            "New" else null,
                        trailingText = if (option.title == "Clear Cache")
                            DownloadManager.formatBytes(cacheBytes) else null
                    )
                }
            }
        }

        // Dismissing by tapping outside or pressing back clears the flag, the same as the button.
        if (showGuideDialog) {
            // Only a confirm button is supplied, so the dialog has a single action, and that
            // action closes it. The body sits in its own scrolling Column, so long text scrolls
            // inside the dialog instead of being cut off.
            AlertDialog(
                onDismissRequest = { showGuideDialog = false },
                confirmButton = {
                    TextButton({ showGuideDialog = false }) { Text("Got it!") }
                },
                title = { Text("How to Use CaldaNo") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        // Section headings use labelLarge with SemiBold weight. The bullet lines
                        // are plain Text calls, so they take the style that the dialog's text slot
                        // provides.
                        Text(
                            "Getting Started:",
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold
                        )
                        // 8 dp separates a heading from its bullets, and the 12 dp spacer after
                        // the last bullet separates the two groups.
                        Spacer(Modifier.height(8.dp))
                        Text("• Use Home screen to see current content")
                        Text("• Browse Library for comprehensive collections")
                        Text("• Use Search to find specific content")
                        Text("• Like and watchlist your favorite content")
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Features:",
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("• High-quality streaming from zoro.to")
                        Text("• Download episodes for offline viewing")
                        Text("• Dark mode optimized for night watching")
                        Text("• Free and open source")
                    }
                }
            )
        }

        // The Help row opens this dialog, which is titled for bug reports. Its lists are fixed
        // strings in the code, so changing them means editing this block.
        if (showHelpDialog) {
            AlertDialog(
                onDismissRequest = { showHelpDialog = false },
                confirmButton = {
                    TextButton(onClick = { showHelpDialog = false }) { Text("Close") }
                },
                title = { Text("Report a Bug") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        // The intro uses bodyMedium SemiBold, one step larger than the bodySmall
                        // used for every list entry below.
                        Text(
                            "If you encounter any bugs, please report them below:",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(8.dp))
                        // Known issues share bodySmall and 4 dp of bottom padding with the feature
                        // entries below, so the two lists are spaced alike.
                        Text(
                            "• Network error when watching 1080p",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Yellow,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                        Text(
                            "• No subtitles when watching Dub",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Yellow,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                        // 16 dp between groups, twice the 8 dp used between a heading and its
                        // list.
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "Feature Requests:",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(8.dp))
                        // Each entry is rendered with the prefix "• Add ", so the strings omit
                        // that verb.
                        listOf(
                            "Airing Schedule for OnGoing anime",
                            "Chromecasting",
                            "IMBD scores",
                            "More information of upcoming anime",
                            "New/Popular on the search page",
                            "New themes",
                            "Watch with friends",
                        ).forEach { feature ->
                            Text(
                                "• Add $feature",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color(0xFFFF7A00),
                                modifier = Modifier.padding(bottom = 4.dp)
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        // This prompt leads into the card below, which is the only link in the
                        // dialog.
                        Text(
                            "Want to add your feature? Send it on GitHub:",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                            color = Color(0xFF1DA1F2)
                        )
                        Spacer(Modifier.height(8.dp))
                        // The dialog closes after the link attempt even if no app could open it;
                        // the toast still appears.
                        Card(
                            onClick = {
                                openUrl(context, "https://code.example/example-dev/CaldaNo/issues")
                                showHelpDialog = false
                            },
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A)),
                            shape = RoundedCornerShape(8.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The card content is 12 dp of padding, then a 16 dp icon, an 8 dp gap
                            // and the label, all centered vertically.
                            Row(
                                Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The icon has a null content description because the label beside
                                // it already names the action.
                                Icon(
                                    Icons.Filled.OpenInNew,
                                    null,
                                    modifier = Modifier.size(16.dp),
                                    tint = Color(0xFF1DA1F2)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("Open GitHub Issues", color = Color(0xFF4285F4))
                            }
                        }
                    }
                }
            )
        }

        if (showPrivacyDialog) {
            // As in the other two dialogs, the only button and any dismissal both clear the same
            // flag. The body is a fixed list, rendered as one Text per string.
            AlertDialog(
                onDismissRequest = { showPrivacyDialog = false },
                confirmButton = {
                    TextButton({ showPrivacyDialog = false }) { Text("I Understand") }
                },
                title = { Text("Privacy Policy") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        // This heading takes the dialog's default text style with SemiBold weight,
                        // while every line below it is bodySmall.
                        Text("Data Collection and Usage", fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        // Empty strings render as blank Text lines that act as paragraph gaps.
                        listOf(
                            "We want to be clear about the minimal data we handle:",
                            "",
                            "What we store locally:",
                            "• Night mode preference (saved on example_user Firebase)",
                            "• Cache data for performance optimization",
                            "",
                            "What we don't store:",
                            "• Personal information or user accounts",
                            "• Viewing history or preferences",
                            "• Download lists (managed locally only)",
                            "",
                            "External services:",
                            "• Content data from anify.tv",
                            "• Community links opened in external apps",
                        ).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            )
        }
    }
}

/**
 * Being a data class, equality includes the onClick lambda, so two options with the same text but
 * different actions are not equal.
 */
private data class SettingsOption(
    val title: String,
    val subtitle: String,
    val icon: androidx.compose.ui.graphics.vector.ImageVector,
    val onClick: () -> Unit
)

/**
 * The whole row is the click target. The middle column takes weight 1f so the trailing text and
 * chevron stay at the end. A divider follows every row, including the last in a section.
 */
@Composable
private fun SettingsRow(
    title: String,
    subtitle: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    onClick: () -> Unit,
    badge: String? = null,
    trailingText: String? = null
) {
    /**
     * clickable is applied before padding, so the ripple and the touch target cover the padded
     * area and not just the content inside it.
     */
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Rounded dark square behind the icon
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF232329)),
            contentAlignment = Alignment.Center
        ) {
            // The icon is decorative, with a null content description. The row's title text
            // carries the meaning for accessibility.
            Icon(icon, null, Modifier.size(20.dp), tint = accentOrange)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Title and badge share an inner row, so the badge follows the title text directly
                // instead of sitting at the far end of the row.
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The badge only shows when a non-null string is passed. An empty string would
                // still show an empty badge.
                if (badge != null) {
                    Spacer(Modifier.width(8.dp))
                    // The badge background is accentOrange, the same color as the icon tint and
                    // the trailing text.
                    Badge(containerColor = accentOrange) {
                        Text(badge, modifier = Modifier.padding(horizontal = 4.dp))
                    }
                }
            }
            // The subtitle sits under the title row inside the weighted column, so a long subtitle
            // wraps there instead of pushing the trailing items away.
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (trailingText != null) {
            Spacer(Modifier.width(8.dp))
            // Limited to one line so a long size string cannot push the chevron onto a new line.
            Text(trailingText, color = accentOrange, maxLines = 1, style = MaterialTheme.typography.labelMedium)
        }
        // The chevron is drawn on every row, including rows whose action does nothing, and it has
        // no content description.
        Icon(
            Icons.Filled.ChevronRight,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * The divider is inset 16 dp on each side to match the row's horizontal padding, so it lines
     * up with the row content.
     */
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    )
}
