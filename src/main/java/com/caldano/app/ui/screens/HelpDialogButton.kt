/*
 * Composable content that draws a Close text button; tapping it passes false to setShowHelpDialog
 * together with the shared showHelpDialog state.
 */
package com.caldano.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HelpDialogButton(
    private val showHelpDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = { setShowHelpDialog(showHelpDialog, false) }
        ) { Text("Close") }
    }
}
