/*
 * The Clear label reached through HomeScreenParts.clearLabel. Its RowScope argument is accepted to
 * match a button slot but is not read.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object HomeClearLabel {
    @Composable
    fun invoke(rowScope: RowScope) {
        // Colour comes from the active MaterialTheme scheme, not a fixed value.
        Text("Clear", color = MaterialTheme.colorScheme.primary)
    }
}
