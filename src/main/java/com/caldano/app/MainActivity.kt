/*
 * The single activity hosts the whole Compose UI: a dark Material theme whose primary colour is
 * accentOrange, a full-size Surface, the app's navigation inside it, and the update dialog wrapper
 * composed after it in the same Surface.
 */
package com.caldano.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.caldano.app.ui.AppNavigation
import com.caldano.app.ui.components.UpdateDialogWrapper
import com.caldano.app.ui.components.accentOrange

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Background and surface take the same colour value that AppTopBar and the player
            // screen use, so screens and bars blend.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = accentOrange,
                    background = Color(0xFF0F0F13),
                    surface = Color(0xFF0F0F13)
                )
            ) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppNavigation()
                    // Composed after AppNavigation inside the Surface's box, so anything it shows
                    // is drawn above the current screen.
                    UpdateDialogWrapper()
                }
            }
        }
    }
}
