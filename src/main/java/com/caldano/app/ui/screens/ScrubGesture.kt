/*
 * Handles one press-and-drag: each pointer position becomes a 0–1 fraction of the width shown
 * through preview, and on release that fraction times maxMs goes to onSeek before preview is
 * cleared.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.scrubGesture(
    onSeek: (Long) -> Unit,
    maxMs: Long,
    preview: MutableState<Float?>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // For example, x = 150 on a 600 px width gives 0.25; with maxMs 200000 the seek is to 50000.
    // Positions outside the width clamp to 0 or 1.
    var progress = (down.position.x / size.width).coerceIn(0f, 1f)
    preview.value = progress
    drag(down.id) { change ->
        progress = (change.position.x / size.width).coerceIn(0f, 1f)
        preview.value = progress
        change.consume()
    }
    // Seek once the pointer is released, then hide the preview
    onSeek((progress * maxMs).toLong())
    preview.value = null
}
