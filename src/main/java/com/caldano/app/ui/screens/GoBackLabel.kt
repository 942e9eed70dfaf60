/*
 * Label of the Go back button the player shows under a stream error; it takes the button's
 * RowScope only to fit that call.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object GoBackLabel {
    @Composable
    fun invoke(rowScope: RowScope) {
        // Receiver is unused; only a plain text label is shown.
        Text("Go back")
    }
}
