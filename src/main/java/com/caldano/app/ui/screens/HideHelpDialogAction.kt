/*
 * Plain click handler that passes false to setShowHelpDialog for the shared showHelpDialog state.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideHelpDialogAction(
    private val showHelpDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowHelpDialog(showHelpDialog, false)
    }
}
