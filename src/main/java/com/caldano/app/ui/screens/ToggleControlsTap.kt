/*
 * Calls the toggle callback on every tap, whatever the tap position.
 */
package com.caldano.app.ui.screens

import androidx.compose.ui.geometry.Offset

internal class ToggleControlsTap(private val onToggleControls: Function0<Unit>) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        onToggleControls()
    }
}
