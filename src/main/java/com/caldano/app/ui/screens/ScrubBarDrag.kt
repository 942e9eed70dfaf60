/*
 * Returns a drag handler that consumes each change and clamps its x to a fraction of the bar
 * width. For example, x = 150 on 600px gives 0.25. It writes that fraction to both fraction and
 * preview.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.jvm.internal.Ref

internal fun scrubBarDrag(
    fraction: Ref.FloatRef,
    scope: AwaitPointerEventScope,
    preview: MutableState<Float>,
) = { change: PointerInputChange ->
    change.consume()
    fraction.element = (change.position.x / scope.size.width).coerceIn(0f, 1f)
    preview.value = fraction.element
}
