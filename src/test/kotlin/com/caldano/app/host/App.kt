/*
 * Test harness for the app's lifecycle. newProcess and forgetExtractedStreams reset singleton
 * state by reflection, and App builds MainActivity through Robolectric and wraps it in a
 * PhoneScreen. Tests call newProcess before building an App, then call close so that the scene and
 * the activity are torn down.
 */
package com.caldano.app.host

import com.caldano.app.MainActivity
import android.content.Context
import com.caldano.app.data.extractors.ExtractorManager
import com.caldano.app.data.local.LibraryManager
import com.caldano.app.utils.DownloadManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Forgets the singletons' in-memory state, as a new process would, and hands DownloadManager
 * this test's Application; what they saved stays.
 */
fun newProcess() {
    // Nulling the private static field makes the next getInstance build a fresh instance.
    LibraryManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    val app = RuntimeEnvironment.getApplication()
    DownloadManager.appContext = app
    // prefs is replaced before loadTasks is invoked, so loadTasks runs with this test's
    // preferences in place.
    DownloadManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }
        .set(null, app.getSharedPreferences("anime_downloads", Context.MODE_PRIVATE))
    DownloadManager::class.java.getDeclaredMethod("loadTasks").apply { isAccessible = true }.invoke(DownloadManager)
}

/** Empties ExtractorManager's cache, so the next play or download extracts again. */
fun forgetExtractedStreams() {
    val cache = ExtractorManager::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(null) as MutableMap<*, *>
    // The map is cleared under its own lock, so code synchronising on the same map never sees it
    // half cleared.
    synchronized(cache) { cache.clear() }
}

/** The app as Android starts it: MainActivity through its controller, drawn on a PhoneScreen. */
class App {
    /**
     * setup() takes the activity through create, start and resume, so its content is set before
     * PhoneScreen reads it.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val screen = PhoneScreen(activity)

    /** Past the splash to Home's first titles. */
    fun home(): App {
        screen.waitForText("Latest Releases")
        return this
    }

    /** Opens a Home card's details and waits until they show what they loaded. */
    fun openDetails(title: String, loaded: String = "Episodes"): App {
        screen.click(title)
        // Latest Releases being gone shows that Home was left.
        screen.waitUntil("$title's details") { !screen.has("Latest Releases") && screen.has(loaded) }
        return this
    }

    fun close() {
        screen.close()
        // The scene closes first; the activity then runs the rest of its lifecycle down to
        // destroy.
        controller.pause().stop().destroy()
    }
}
