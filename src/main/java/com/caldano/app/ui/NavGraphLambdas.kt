/*
 * Defines the content lambda for the settings destination; it ignores the back stack entry and
 * shows SettingsScreen.
 */
package com.caldano.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.caldano.app.ui.screens.SettingsScreen

val settingsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
                        SettingsScreen()
                    }
