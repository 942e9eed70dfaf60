/*
 * Application subclass that holds the app-wide settings preferences and starts DownloadManager
 * once, when the process is created and before any activity or service runs.
 */
package com.caldano.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.caldano.app.utils.DownloadManager

class CaldaNoApp : Application() {
    /** The app's settings store; the splash screen receives it. */
    val settingsManager: SharedPreferences by lazy { getSharedPreferences("settings", Context.MODE_PRIVATE) }

    override fun onCreate() {
        // The framework's setup runs first, so DownloadManager gets a fully initialised
        // application context.
        super.onCreate()
        // Loads the saved download tasks and starts the queue, so downloads are there after a
        // restart.
        DownloadManager.init(this)
    }
}
