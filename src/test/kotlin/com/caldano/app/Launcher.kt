/*
 * Launches the app for a manual look rather than asserting anything. It records the splash screen,
 * waits past it to Home, lets the posters arrive, and then saves both screens as PNGs while
 * printing their texts.
 */
package com.caldano.app

import com.caldano.app.host.App
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app against the server named by -Dcaldano.api.url (the README's start command runs
 * the backend stand-in first), waits for Home after the splash, saves PNGs under target/screens and
 * prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = App()
        println("Splash: ${app.screen.texts()}")
        app.screen.screenshot("splash")
        app.home()
        // More than eight texts on screen is taken as the sign that the cards have arrived; the
        // wait allows 10 s.
        app.screen.waitUntil("posters", 10_000) { app.screen.texts().size > 8 }
        app.screen.advance(1500)
        println("Home: ${app.screen.texts()}")
        println("Saved ${app.screen.screenshot("home").absolutePath}")
    }
}
