/*
 * Composable content that draws a Close text button; tapping it passes false to setShowGuideDialog
 * together with the shared showGuideDialog state.
 */
package com.caldano.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class GuideDialogButton(
    private val showGuideDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = { setShowGuideDialog(showGuideDialog, false) }
        ) { Text("Close") }
    }
}
