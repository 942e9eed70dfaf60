/*
 * Plain click handler that passes false to setShowGuideDialog for the shared showGuideDialog
 * state.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideGuideDialogAction(
    private val showGuideDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowGuideDialog(showGuideDialog, false)
    }
}
