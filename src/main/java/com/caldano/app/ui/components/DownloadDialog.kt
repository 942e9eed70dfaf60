/*
 * Shows a download dialog where the user picks an audio track (Sub or Dub), a quality, and either
 * one episode or a run of consecutive playable episodes, then hands the choice to
 * DownloadSelectedAction. DownloadDialog keeps every selection in remembered MutableStates and
 * derives selectedNums from them on each recomposition. A LaunchedEffect keyed on audio type and
 * selection resolves the chosen episodes' embed URLs through ResolveUrlSets and publishes the
 * quality labels common to all of them. qualityOptions is null while that work runs, so the
 * quality row shows "Loading…" and Download stays disabled. OptionLabel, FieldGroup, OptionChip
 * and NumberDropdown are the styled pieces the dialog is built from.
 */
package com.caldano.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caldano.app.data.model.EpisodeItem
import kotlinx.coroutines.coroutineScope

private val DialogBg = Color(0xFF17171C)
/**
 * Internal so NumberDropdown and other components in this package can use the same muted text
 * colour.
 */
internal val DialogSubtext = Color(0xFFB0B0B8)

@Composable
fun DownloadDialog(
    animeId: Int,
    animeTitle: String,
    poster: String?,
    episodes: List<EpisodeItem>,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Holds "Sub" or "Dub". It is only a preference, because the effect below falls back to the
    // other track when the preferred one is missing.
    val typeState = remember { mutableStateOf("Sub") }
    val qualityState = remember { mutableStateOf("Auto") }
    // Null means qualities are still being resolved. The quality row and the Download button both
    // check for null.
    val qualityOptions = remember { mutableStateOf<List<String>?>(null) }
    val batchMode = remember { mutableStateOf(false) }
    // Episodes with at least one non-null sub or dub URL, sorted ascending and recomputed only
    // when episodes changes. A blank URL still counts as playable here but is dropped later in the
    // effect.
    val playableNumbers = remember(episodes) {
        episodes
            .filter { it.embed_url?.sub != null || it.embed_url?.dub != null }
            .map { it.number }
            .sorted()
    }
    // Remembered without a key, so the default comes from the first composition's list. With no
    // playable episodes it falls back to 1, which the filter below turns into an empty selection.
    val singleEpisode = remember {
        mutableStateOf(playableNumbers.firstOrNull() ?: 1)
    }
    val batchStart = remember {
        mutableStateOf(playableNumbers.firstOrNull() ?: 1)
    }
    val batchCount = remember { mutableStateOf(1) }

    // Single mode yields the chosen number only if it is playable. Batch mode works by position:
    // with playable [1,2,3,5,6], start 3 and count 3, the index is 2 and the result is [3,5,6], so
    // gaps are skipped. A count past the end just yields fewer, and an unknown start falls back to
    // index 0.
    val selectedNums = if (!batchMode.value) {
        listOf(singleEpisode.value).filter { it in playableNumbers }
    } else {
        val startIndex = playableNumbers.indexOf(batchStart.value).takeIf { it >= 0 } ?: 0
        playableNumbers.drop(startIndex).take(batchCount.value)
    }

    // Lists compare by content, so only a real change of type, selection or episodes cancels the
    // running resolution and starts a new one.
    LaunchedEffect(typeState.value, selectedNums, episodes) {
        // Reset first so stale options are never shown for a new selection while it resolves.
        qualityOptions.value = null
        if (selectedNums.isEmpty()) {
            qualityOptions.value = listOf("Auto")
            return@LaunchedEffect
        }

        // Picks the preferred track's URL for each number and falls back to the other track.
        // Episodes with no non-blank URL are skipped, so this can be shorter than selectedNums.
        val embedUrls = selectedNums.mapNotNull { ep ->
            val episode = episodes.firstOrNull { it.number == ep }
            val embedUrl = if (typeState.value == "Sub") {
                episode?.embed_url?.sub ?: episode?.embed_url?.dub
            } else {
                episode?.embed_url?.dub ?: episode?.embed_url?.sub
            }
            embedUrl?.takeIf { it.isNotBlank() }
        }

        // coroutineScope returns only after all work launched in it finishes, and it is cancelled
        // together with the effect.
        val qualityLists = coroutineScope { ResolveUrlSets(embedUrls)(this) }
        // Empty lists are dropped before intersecting, so one URL that yields nothing does not
        // remove every option. For example, [Auto,1080p,720p] and [720p,360p,1080p] reduce to
        // [1080p,720p].
        val qualities = qualityLists.filter { it.isNotEmpty() }.let { lists ->
            if (lists.isEmpty()) {
                listOf("Auto")
            } else {
                // Only qualities offered by every selected episode
                val intersection = lists.reduce { acc, nextList ->
                    acc.filter { qualityOption -> nextList.contains(qualityOption) }
                }
                // Sorts by the digits in each label, highest first: "1080p" gives 1080. Labels
                // without digits count as 0 and go last. "Auto" is always placed first, once.
                val sorted = intersection
                    .filter { it != "Auto" }
                    .sortedWith(compareByDescending { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 })
                (listOf("Auto") + sorted).distinct()
            }
        }

        // Keeps the user's quality if every selected episode still offers it and otherwise falls
        // back to "Auto". This runs before the list is published.
        if (qualityState.value !in qualities) qualityState.value = "Auto"
        qualityOptions.value = qualities
    }

    // Back press and outside taps both call onDismiss, the same as Cancel.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = DialogBg,
            contentColor = Color.White
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                OptionLabel("Download")
                Spacer(Modifier.height(4.dp))
                Text(
                    text = animeTitle,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(16.dp))

                FieldGroup(label = "Audio") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Changing the type restarts the quality effect through its key.
                        listOf("Sub", "Dub").forEach { type ->
                            OptionChip(
                                label = type,
                                selected = typeState.value == type,
                                onClick = { typeState.value = type }
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))

                FieldGroup(label = "Quality") {
                    val options = qualityOptions.value
                    if (options == null) {
                        Text(text = "Loading…", color = DialogSubtext)
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            options.forEach { option ->
                                OptionChip(
                                    label = option,
                                    selected = qualityState.value == option,
                                    onClick = { qualityState.value = option }
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))

                FieldGroup(label = "Mode") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OptionChip(
                            label = "Single",
                            selected = !batchMode.value,
                            onClick = { batchMode.value = false }
                        )
                        // Batch can be turned on only when more than one episode is playable.
                        // Disabling it does not switch an already active batch mode off.
                        OptionChip(
                            label = "Batch",
                            selected = batchMode.value,
                            enabled = playableNumbers.size > 1,
                            onClick = { batchMode.value = true }
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))

                if (batchMode.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Start choices are all playable numbers. Count offers 1 through the total
                        // no matter which start is chosen, and selectedNums trims it to what
                        // remains.
                        FieldGroup(label = "From", modifier = Modifier.weight(1f)) {
                            NumberDropdown(
                                values = playableNumbers,
                                selected = batchStart.value,
                                valueLabel = { "Episode $it" },
                                onSelect = { batchStart.value = it }
                            )
                        }
                        // Example: 5 playable episodes give counts 1 to 5.
                        FieldGroup(label = "Count", modifier = Modifier.weight(1f)) {
                            NumberDropdown(
                                values = (1..playableNumbers.size).toList(),
                                selected = batchCount.value,
                                valueLabel = { "$it" },
                                onSelect = { batchCount.value = it }
                            )
                        }
                    }
                } else {
                    FieldGroup(label = "Episode") {
                        NumberDropdown(
                            values = playableNumbers,
                            selected = singleEpisode.value,
                            valueLabel = { "Episode $it" },
                            onSelect = { singleEpisode.value = it }
                        )
                    }
                }
                Spacer(Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) {
                        Text("Cancel")
                    }
                    // Requires a non-empty selection and finished quality resolution. The
                    // MutableStates themselves are passed, not their values.
                    Button(
                        enabled = selectedNums.isNotEmpty() && qualityOptions.value != null,
                        onClick = {
                            // One enqueue for all selected episodes. All of them share the audio
                            // type and quality chosen when Download is pressed.
                            DownloadSelectedAction(
                                selectedNums, context, animeId, animeTitle, poster, onDismiss,
                                episodes, typeState, qualityState
                            )()
                        }
                    ) {
                        Text("Download")
                    }
                }
            }
        }
    }
}

/**
 * Small accent-coloured heading above the title.
 */
@Composable
private fun OptionLabel(text: String) {
    Text(
        text = text,
        color = accentOrange,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Puts a muted single-line label above the content. The modifier goes on the column, so callers in
 * a Row can give each group a weight.
 */
@Composable
private fun FieldGroup(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Column(modifier = modifier) {
        Text(
            text = label,
            color = DialogSubtext,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.height(6.dp))
        content()
    }
}

/**
 * Pill-shaped toggle. When selected it gets an accent tint, accent text and a border; otherwise it
 * uses rowBg with muted text. When enabled is false, taps are ignored.
 */
@Composable
private fun OptionChip(
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(50),
        color = if (selected) accentOrange.copy(alpha = 0.16f) else rowBg,
        contentColor = if (selected) accentOrange else Color(0xFFB0B0B8),
        border = if (selected) BorderStroke(1.dp, accentOrange.copy(alpha = 0.6f)) else null
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Pill button that shows valueLabel(selected) and opens a menu of all values. The selected value
 * is shown even if it is not in values.
 */
@Composable
internal fun NumberDropdown(
    values: List<Int>,
    selected: Int,
    valueLabel: (Int) -> String,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // expanded is remembered before the empty check.
    var expanded by remember { mutableStateOf(false) }
    // With no values nothing is drawn, so the field group shows only its label.
    if (values.isEmpty()) return

    Box(modifier = modifier) {
        Surface(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth().height(42.dp),
            shape = RoundedCornerShape(50),
            color = rowBg,
            contentColor = Color.White
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = valueLabel(selected),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = null,
                    tint = DialogSubtext
                )
            }
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each item reports its value to the caller and collapses the menu. The caller owns
            // the selection state.
            values.forEach { value ->
                DropdownMenuItem(
                    text = { Text(valueLabel(value)) },
                    onClick = {
                        onSelect(value)
                        expanded = false
                    }
                )
            }
        }
    }
}
