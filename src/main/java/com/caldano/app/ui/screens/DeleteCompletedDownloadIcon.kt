/*
 * A delete icon with a fixed tint and the description "Delete download";
 * DownloadsScreenParts.deleteCompletedIcon shows it on rows whose download has completed.
 */
package com.caldano.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object DeleteCompletedDownloadIcon {
    @Composable
    fun invoke() {
        // Arguments are positional: image, content description, modifier, then tint.
        Icon(
            Icons.Filled.Delete,
            "Delete download",
            Modifier,
            Color(0xFF8E8E98),
        )
    }
}
