/*
 * On dispose, records watch progress through saveProgress using the duration, position, embed URL
 * and poster held in the shared Compose state, then releases the player and returns the window to
 * normal: keep-screen-on cleared, orientation unlocked and system bars shown again.
 */
package com.caldano.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.ExoPlayer
import com.caldano.app.data.local.LibraryManager

/** PlayerScreen lifecycle: onDispose { save progress; release; restore orientation + system bars }. */
internal class PlayerCleanupEffect(
    private val exoPlayer: ExoPlayer?,
    private val context: Context,
    private val animeId: Int?,
    private val currentEpisodeNumber: Int?,
    private val libraryManager: LibraryManager,
    private val animeTitle: String,
    private val currentEmbedUrl: MutableState<String>,
    private val durationMs: MutableState<Long>,
    private val positionMs: MutableState<Long>,
    private val seriesPoster: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Progress is taken from the state holders rather than from the player, and it is written
        // before release.
        saveProgress(animeId, currentEpisodeNumber, libraryManager, animeTitle, currentEmbedUrl, durationMs, positionMs, seriesPoster)
        exoPlayer?.release()
        // The window and orientation steps run only when the context is an Activity; any other
        // context skips them without error.
        val activity = context as? Activity
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity?.let { act ->
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            val winController = WindowCompat.getInsetsController(act.window, act.window.decorView)
            winController.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
