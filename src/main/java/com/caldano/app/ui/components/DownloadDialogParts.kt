/*
 * Labels for the two buttons of a download dialog: Cancel, drawn in DialogSubtext colour, and
 * Download in semi-bold. Both are typed with RowScope receivers to fit a button's content slot.
 */
package com.caldano.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Button labels kept as single instances, so recomposing the dialog reuses the same lambdas.
 */
internal object DownloadDialogParts {
    val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = DialogSubtext) }

    val downloadLabel: @Composable RowScope.() -> Unit = { Text(text = "Download", fontWeight = FontWeight.SemiBold) }
}
