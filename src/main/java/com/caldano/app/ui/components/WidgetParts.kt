/*
 * Holds the Retry label that ErrorRetry passes as its button content.
 */
package com.caldano.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Held once here so every retry button shares one label instance.
 */
internal object WidgetParts {
    val retryLabel: @Composable RowScope.() -> Unit = { Text(text = "Retry") }
}
