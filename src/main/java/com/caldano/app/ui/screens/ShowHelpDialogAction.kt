/*
 * Click handler that passes true to setShowHelpDialog for the shared showHelpDialog state.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowHelpDialogAction(
    private val showHelpDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowHelpDialog(showHelpDialog, true)
    }
}
