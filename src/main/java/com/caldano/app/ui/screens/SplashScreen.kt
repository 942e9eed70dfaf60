/*
 * Shows a centered logo and the app name on a dark full-screen background, then calls onFinished
 * once after a fixed wait. The wait runs in a LaunchedEffect keyed on Unit, so it starts when the
 * screen enters composition and recompositions do not restart it. If the screen leaves composition
 * before the wait ends, the delay is cancelled and onFinished is not called.
 */
package com.caldano.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldano.app.R
import kotlinx.coroutines.delay

/** The logo and the app name for a moment, then onFinished. */
@Composable
fun SplashScreen(settingsManager: SharedPreferences, onFinished: () -> Unit) {
    LaunchedEffect(Unit) {
        // 1200 ms, so the splash stays up about 1.2 seconds before handing off.
        delay(1200)
        onFinished()
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0F0F13)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 120 dp logo, the 16 dp spacer and the name stack in the middle of the screen because
        // the column centers its children both ways.
        Image(painterResource(R.drawable.logo), contentDescription = "Logo", modifier = Modifier.size(120.dp))
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.ExtraBold,
            color = Color.White
        )
    }
}
