/*
 * Maps the horizontal position of a tap to a fixed relative seek that is passed to onSeekBy.
 */
package com.caldano.app.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapSeekHandler(
    private val pointerInputScope: PointerInputScope,
    private val onSeekBy: Function1<Long, Unit>
) : Function1<Offset, Unit> {
    // Left half seeks back 10 s, right half seeks forward 10 s
    override fun invoke(offset: Offset) {
        // The width is halved with integer division, so a tap exactly on the midpoint seeks
        // forward; for example, with a width of 1081, a tap at x 540 counts as the right half.
        if (offset.x < pointerInputScope.size.width / 2) {
            onSeekBy(-10000L)
        } else {
            onSeekBy(10000L)
        }
    }
}
