/*
 * Shared UI pieces used across screens. The two colour values give the accent and the card
 * background. SectionHeader is a bold title row with an optional trailing slot, ErrorRetry is a
 * centred error message with a Retry button, and AppTopBar is a top bar in the screen background
 * colour.
 */
package com.caldano.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// The app's accent: selected tabs, buttons, badges and the current episode.
val accentOrange = Color(0xFFFF7A1A)

// Background of cards, rows and secondary buttons.
val rowBg = Color(0xFF1E1E25)

/** Bold section title with optional content at its end, such as a clear button. */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    trailingContent: @Composable () -> Unit = {}
) {
    // The caller's modifier comes before the fill and padding, so a clickable passed in, as
    // DownloadsScreen does, covers the padded area too.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        trailingContent()
    }
}

/** The message of a failed load with a Retry button under it. */
@Composable
fun ErrorRetry(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // Fills whatever space the parent gives, so the message and button sit in the centre of that
    // space.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        // The Retry label instance comes from WidgetParts; onRetry is passed through unchanged.
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = accentOrange),
            content = WidgetParts.retryLabel
        )
    }
}

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String) {
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0F0F13))
    )
}
