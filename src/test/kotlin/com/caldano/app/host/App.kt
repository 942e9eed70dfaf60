package com.caldano.app.host

import com.caldano.app.MainActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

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
