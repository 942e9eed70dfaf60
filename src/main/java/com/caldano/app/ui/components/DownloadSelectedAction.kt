/*
 * Turns the selected episode numbers into download requests and passes them to DownloadManager
 * with the current audio and quality choices. It then shows a toast with the outcome and dismisses
 * the dialog. The audio type only decides which embed URL is tried first.
 */
package com.caldano.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldano.app.data.model.EpisodeItem
import com.caldano.app.utils.DownloadManager
import com.caldano.app.utils.EnqueueRequest

/** Enqueues downloads for the selected episodes, shows a toast and dismisses the dialog. */
internal class DownloadSelectedAction(
    private val selectedNumbers: List<Int>,
    private val context: Context,
    private val animeId: Int,
    private val animeTitle: String,
    private val poster: String?,
    private val onDismiss: () -> Unit,
    private val episodes: List<EpisodeItem>,
    private val audioType: MutableState<String>,
    private val quality: MutableState<String>,
) {
    operator fun invoke() {
        // A number is dropped when no episode matches it or neither URL is usable, so selecting 3
        // and 4 where only 3 has a URL gives one request.
        val requests = selectedNumbers.mapNotNull { number ->
            val ep = episodes.firstOrNull { it.number == number } ?: return@mapNotNull null
            // Prefer the chosen audio track, falling back to the other one
            val source = if (audioType.value == "Sub") {
                ep.embed_url?.sub ?: ep.embed_url?.dub
            } else {
                ep.embed_url?.dub ?: ep.embed_url?.sub
            }
            if (source.isNullOrBlank()) null
            else EnqueueRequest(number, ep.title, source)
        }
        // The enqueue call is skipped for an empty list, and its result is reported as the number
        // started.
        val count = if (requests.isEmpty()) 0 else DownloadManager.enqueue(
            context, animeId, animeTitle, poster, requests,
            audioType.value, quality.value,
        )
        // A count of 1 gives "1 download started" and 3 gives "3 downloads started".
        val msg = if (count > 0) "$count download${if (count > 1) "s" else ""} started"
                  else "Already downloaded or no source available"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        onDismiss()
    }
}
