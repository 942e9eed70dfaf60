/*
 * Draws a dropdown item as one line of text built by the label function.
 */
package com.caldano.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** Single-line label of a dropdown item. */
@JvmInline
internal value class NumberDropdownItemLabel(private val valueLabel: (Int) -> String) {
    @Composable
    operator fun invoke(v: Int) {
        // Long labels end in an ellipsis rather than wrapping.
        Text(valueLabel(v), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
    }
}
