/*
 * Gives screens a ViewModel that holds the LibraryManager returned by getInstance.
 */
package com.caldano.app.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.caldano.app.data.local.LibraryManager

/**
 * ViewModel exposing the shared [LibraryManager] instance directly.
 */
class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Uses the application context, which outlives any single screen.
     */
    val libraryManager = LibraryManager.getInstance(application.applicationContext)
}
