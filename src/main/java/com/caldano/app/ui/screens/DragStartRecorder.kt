/*
 * Resets the shared position reference to positionMs on each call, ignoring the offset, so later
 * drag deltas add up from there.
 */
package com.caldano.app.ui.screens

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

internal class DragStartRecorder(
    private val dragStartPos: Ref.LongRef,
    private val positionMs: Long
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        dragStartPos.element = positionMs
    }
}
