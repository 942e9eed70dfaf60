package com.caldano.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data for one settings entry; onClick is the action it triggers.
 */
private data class SettingsOption(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
