/*
 * The arrow in the top-left IconButton of the player controls, whose click calls onBack; default
 * size, with the description "Back".
 */
package com.caldano.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object PlayerBackIcon {
    @Composable
    fun invoke() {
        // Fixed white tint replaces Icon's default LocalContentColor, so surrounding content
        // colour never changes it.
        Icon(
            Icons.Filled.ArrowBack,
            "Back",
            Modifier,
            Color.White,
        )
    }
}
