/*
 * Click handler that passes a fixed invite link to openUrl, then calls setShowHelpDialog with
 * false on the shared showHelpDialog state.
 */
package com.caldano.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

internal class OpenTelegramInviteAction(
    private val context: Context,
    private val showHelpDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openUrl(
            context,
            "https://t.me/+ExampleInvite"
        )
        setShowHelpDialog(showHelpDialog, false)
    }
}
