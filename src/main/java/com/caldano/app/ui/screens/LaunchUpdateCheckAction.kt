/*
 * Click handler that starts an update check in the given coroutine scope and announces it with a
 * toast. It then either opens the configured download link or reports that the installed version
 * is current.
 */
package com.caldano.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.caldano.app.utils.UpdateManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchUpdateCheckAction(
    private val scope: CoroutineScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            Toast.makeText(
                context,
                "Checking for updates...",
                Toast.LENGTH_SHORT
            ).show()
            // The config may be null, yet it is still handed to hasUpdate, so the download branch
            // checks it again before reading downloadUrl.
            val config = UpdateManager.fetchUpdateConfig()
            if (UpdateManager.hasUpdate(
                    context, config
                )
            ) {
                // Open the download link
                if (config != null) {
                    // ACTION_VIEW with the parsed downloadUrl asks the system to open the link in
                    // whichever app handles it.
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(config.downloadUrl)
                    )
                    context.startActivity(intent)
                    Toast.makeText(
                        context,
                        "Opening download link...",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                Toast.makeText(
                    context,
                    "You're using the latest version.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
