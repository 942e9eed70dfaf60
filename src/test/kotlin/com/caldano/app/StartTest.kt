/*
 * Checks a cold start: Robolectric builds the app's Application class from the manifest, the
 * splash shows the app's name, and Home shows served titles along with all five bottom tabs.
 */
package com.caldano.app

import com.caldano.app.host.App
import com.caldano.app.host.Backend
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun backend() = Backend.start()

    @Test
    fun startsThroughTheManifestAndReachesHome() {
        assertTrue(RuntimeEnvironment.getApplication() is CaldaNoApp)
        val app = App()
        app.screen.waitForText("CaldaNo")
        app.home()
        app.screen.waitForText("Frozen Lantern")
        listOf("Home", "Search", "Library", "Downloads", "Settings").forEach { assertTrue(it, app.screen.has(it)) }
        app.close()
    }
}
