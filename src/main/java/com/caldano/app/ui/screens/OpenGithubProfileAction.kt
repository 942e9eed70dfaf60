/*
 * Click handler that passes a fixed profile link to openUrl with the stored context.
 */
package com.caldano.app.ui.screens

import android.content.Context

internal class OpenGithubProfileAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        openUrl(
            context,
            "https://github.com/example-dev"
        )
    }
}
