/*
 * Click handler that passes true to setShowGuideDialog for the shared showGuideDialog state.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowGuideDialogAction(
    private val showGuideDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowGuideDialog(showGuideDialog, true)
    }
}
