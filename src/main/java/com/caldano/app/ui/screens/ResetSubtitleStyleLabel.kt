/*
 * Draws the semibold "Reset to defaults" label in accentOrange, as content called from within a
 * Row.
 */
package com.caldano.app.ui.screens

import com.caldano.app.ui.components.accentOrange
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ResetSubtitleStyleLabel {
    /**
     * Only colour and weight are set, so size and font family come from the surrounding text
     * style.
     */
    @Composable
    fun invoke(rowScope: RowScope) {
        // Colour is accentOrange rather than a MaterialTheme scheme entry; the receiver is unused.
        Text(
            "Reset to defaults",
            color = accentOrange,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
