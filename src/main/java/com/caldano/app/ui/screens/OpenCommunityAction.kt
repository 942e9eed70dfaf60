/*
 * Click handler that passes a fixed community link to openUrl with the stored context.
 */
package com.caldano.app.ui.screens

import android.content.Context

internal class OpenCommunityAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        openUrl(
            context,
            "https://t.me/ExampleCommunity"
        )
    }
}
