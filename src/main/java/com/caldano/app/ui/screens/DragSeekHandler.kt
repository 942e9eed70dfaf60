package com.caldano.app.ui.screens

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

internal class DragSeekHandler(
    private val pointerInputScope: PointerInputScope,
    private val durationMs: Long,
    private val onSeek: Function1<Long, Unit>,
    private val dragStartPos: Ref.LongRef
) : Function2<PointerInputChange, Float, Unit> {
    // A drag over the full width maps to the full duration
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Example: a 540 px drag on a 1080 px wide area with a 1,440,000 ms duration gives 720,000
        // ms.
        val delta = (dragAmount / pointerInputScope.size.width * durationMs).toLong()
        // Each event moves on from where the last one left the position, so the drag adds up.
        // Clamped to 0..durationMs; coerceIn throws if durationMs is negative.
        dragStartPos.element = (dragStartPos.element + delta).coerceIn(0L, durationMs)
        onSeek(dragStartPos.element)
    }
}
