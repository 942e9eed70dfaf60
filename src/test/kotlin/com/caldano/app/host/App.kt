package com.caldano.app.host

import com.caldano.app.MainActivity
import com.caldano.app.data.local.LibraryManager
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Forgets the singletons' in-memory state, as a new process would; what they saved stays. */
fun newProcess() {
    LibraryManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** The app as Android starts it: MainActivity through its controller, drawn on a PhoneScreen. */
class App {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val screen = PhoneScreen(activity)

    /** Past the splash to Home's first titles. */
    fun home(): App {
        screen.waitForText("Latest Releases")
        return this
    }

    fun close() {
        screen.close()
        controller.pause().stop().destroy()
    }
}
