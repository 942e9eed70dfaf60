/*
 * Click handler that passes true to setShowPrivacyDialog for the shared showPrivacyDialog state.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowPrivacyDialogAction(
    private val showPrivacyDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowPrivacyDialog(showPrivacyDialog, true)
    }
}
