/*
 * Shows an app update prompt once the screen is first composed. It asks UpdateManager for an
 * update config and lets UpdateManager decide whether to show it, keeping the config and
 * visibility in remembered state. Cancel and back-press both record a dismissal time through
 * UpdateManager before hiding the dialog. When forceUpdate is set, neither is offered and only
 * Download remains.
 */
package com.caldano.app.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.DialogProperties
import com.caldano.app.data.models.UpdateConfig
import com.caldano.app.utils.UpdateManager

@Composable
fun UpdateDialogWrapper() {
    val context = LocalContext.current
    var updateConfig by remember { mutableStateOf<UpdateConfig?>(null) }
    var showDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once per entry into composition rather than on every recomposition;
    // state changes only when the check passes, so otherwise nothing is drawn.
    LaunchedEffect(Unit) {
        val config = UpdateManager.fetchUpdateConfig()
        if (UpdateManager.shouldShowDialog(context, config)) {
            updateConfig = config
            showDialog = true
        }
    }

    if (showDialog && updateConfig != null) {
        // A non-null snapshot feeds DialogProperties; the lambdas below re-read updateConfig with
        // !!, which holds because this code never sets it back to null.
        val config = updateConfig!!
        AlertDialog(
            onDismissRequest = {
                // Forced updates cannot be dismissed
                if (!updateConfig!!.forceUpdate) {
                    // Back-press reaches here only for non-forced updates, since
                    // dismissOnBackPress is false when forced and outside taps never dismiss.
                    UpdateManager.setDismissedTime(context)
                    showDialog = false
                }
            },
            title = {
                Column {
                    Text(
                        text = updateConfig!!.title,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "What's New",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            },
            text = {
                Text(text = updateConfig!!.whatsNew)
            },
            confirmButton = {
                Button(
                    onClick = {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(updateConfig!!.downloadUrl)
                        )
                        context.startActivity(intent)
                    }
                ) {
                    // The click opens downloadUrl with ACTION_VIEW but leaves showDialog true, so
                    // the dialog is still shown on return.
                    Text("Download")
                }
            },
            dismissButton = {
                if (!updateConfig!!.forceUpdate) {
                    // Omitted entirely for forced updates; otherwise it mirrors onDismissRequest
                    // by recording the dismissal time and then hiding the dialog.
                    TextButton(
                        onClick = {
                            UpdateManager.setDismissedTime(context)
                            showDialog = false
                        }
                    ) {
                        Text("Cancel")
                    }
                }
            },
            properties = DialogProperties(
                dismissOnBackPress = !config.forceUpdate,
                dismissOnClickOutside = false
            )
        )
    }
}
