/*
 * Holds the Download and Later labels of an update dialog as lambdas that can be handed directly
 * to buttons.
 */
package com.caldano.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receivers match a Button's content slot, so these labels pass straight in.
 */
internal object UpdateDialogParts {
    val downloadLabel: @Composable RowScope.() -> Unit = { Text(text = "Download") }

    val laterLabel: @Composable RowScope.() -> Unit = { Text(text = "Later") }
}
