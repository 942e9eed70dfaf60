/*
 * Tests the settings screen and the update flow: clearing the cache, the update prompt at start
 * and in settings, a forced update, the dialog and link rows, and UpdateManager's rules. The newer
 * template is an update config whose forceUpdate is filled in by format. Backend writes it to the
 * file its server reads, and the After hook deletes that file so later tests see no offer.
 */
package com.caldano.app

import android.content.Context
import com.caldano.app.data.models.UpdateConfig
import com.caldano.app.host.App
import com.caldano.app.host.Backend
import com.caldano.app.utils.UpdateManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Its single %s takes forceUpdate. A versionCode of 2 counts as newer, while the rules test
     * shows that 1 does not.
     */
    private val newer = """{"enabled":true,"versionCode":2,"versionName":"2.0","title":"CaldaNo 2.0","whatsNew":"Faster downloads",
        "downloadUrl":"https://example.invalid/caldano-2.0.apk","forceUpdate":%s,"showSettingsUpdateButton":true,"laterCooldownHours":24}"""

    @Before
    fun setUp() = Backend.start()

    @After
    fun noUpdate() = Backend.offerUpdate(null)

    private fun App.settings(): App {
        screen.click("Settings")
        screen.waitForText("App Version")
        return this
    }

    @Test
    fun clearCacheEmptiesTheCacheFoldersAndShowsZero() {
        File(context.cacheDir, "images").mkdirs()
        // 20 × 1024 = 20480 bytes, which settings shows as 20 KB.
        File(context.cacheDir, "images/a.bin").writeBytes(ByteArray(20 * 1024))
        val app = App().home().settings()
        app.screen.waitForText("20 KB")
        app.screen.click("Clear Cache")
        assertEquals("Cache cleared successfully", ShadowToast.getTextOfLatestToast())
        // The cache folder itself may remain, but it must have no children left.
        assertTrue(context.cacheDir.listFiles().isNullOrEmpty())
        app.screen.waitForText("0 KB")
        assertTrue(app.screen.has("1.0"))
        app.close()
    }

    @Test
    fun checkForUpdatesSaysLatestWhenNoneIsOffered() {
        val app = App().home().settings()
        app.screen.click("Check for Updates")
        // The toast is polled because the answer arrives only after a request to the server.
        app.screen.waitUntil("the answer") { ShadowToast.getTextOfLatestToast() == "You're using the latest version." }
        // showedToast looks at every toast shown so far, not just the latest.
        assertTrue(ShadowToast.showedToast("Checking for updates..."))
        // No New badge appears when nothing is offered.
        assertFalse(app.screen.has("New"))
        app.close()
    }

    @Test
    fun aNewerVersionIsPromptedOnceAndOfferedInSettings() {
        Backend.offerUpdate(newer.format("false"))
        var app = App()
        app.screen.waitForText("CaldaNo 2.0")
        assertTrue(app.screen.has("Faster downloads"))
        // Each box must lie wholly inside the screen: a box equals its intersection with bounds
        // only when nothing hangs off an edge.
        listOf("CaldaNo 2.0", "Download").map(app.screen::boundsOf).forEach { assertEquals(it, it.intersect(app.screen.bounds)) }
        app.screen.click("Cancel")
        app.screen.waitUntil("the prompt to close") { !app.screen.has("CaldaNo 2.0") }
        // After Cancel, settings still offers the update and marks it New.
        app.home().settings()
        app.screen.waitForText("New")
        app.screen.click("Check for Updates")
        app.screen.waitUntil("the link") { ShadowToast.getTextOfLatestToast() == "Opening download link..." }
        // The link opens through the Application context, as recorded by Robolectric's shadow.
        assertEquals("https://example.invalid/caldano-2.0.apk", shadowOf(context as android.app.Application).nextStartedActivity.dataString)
        app.close()

        // Cancel keeps the prompt away for the cooldown.
        app = App().home()
        // Two seconds of frames would give the prompt time to appear if the cooldown did not hold.
        app.screen.advance(2000)
        assertFalse(app.screen.has("CaldaNo 2.0"))
        app.close()
    }

    @Test
    fun aForcedUpdateCannotBeCancelled() {
        Backend.offerUpdate(newer.format("true"))
        val app = App()
        app.screen.waitForText("CaldaNo 2.0")
        // A forced prompt has no Cancel button.
        assertFalse(app.screen.has("Cancel"))
        app.screen.click("Download")
        assertEquals("https://example.invalid/caldano-2.0.apk", shadowOf(app.activity).nextStartedActivity.dataString)
        // The prompt is still there after Download.
        assertTrue(app.screen.has("CaldaNo 2.0"))
        app.close()
    }

    @Test
    fun dialogsOpenAndCloseAndLinksOpen() {
        val app = App().home().settings()
        // Each row is paired with the text of the button that closes its dialog.
        listOf("Guide" to "Got it!", "Privacy" to "I Understand", "Help" to "Close").forEach { (row, close) ->
            app.screen.click(row)
            app.screen.waitForText(close)
            app.screen.click(close)
            app.screen.waitUntil("$row to close") { !app.screen.has(close) }
        }
        app.screen.click("Join CaldaNo Community")
        assertEquals("https://chat.example/community", shadowOf(app.activity).nextStartedActivity.dataString)
        app.screen.click("Developer")
        assertEquals("https://code.example/example-dev", shadowOf(app.activity).nextStartedActivity.dataString)
        app.screen.click("Help")
        app.screen.waitForText("Open GitHub Issues")
        app.screen.click("Open GitHub Issues")
        assertEquals("https://code.example/example-dev/CaldaNo/issues", shadowOf(app.activity).nextStartedActivity.dataString)
        app.screen.waitUntil("Help to close") { !app.screen.has("Open GitHub Issues") }

        // checkActivities(true) makes Robolectric resolve intents, so with no activity able to
        // take the link, the app shows its fallback toast.
        shadowOf(context as android.app.Application).checkActivities(true)
        app.screen.click("Developer")
        assertEquals("No app found to open link", ShadowToast.getTextOfLatestToast())
        app.close()
    }

    @Test
    fun updateRulesCompareVersionsAndHonourCooldownAndForce() {
        // An update needs a config that is enabled and has a versionCode above the running app's;
        // 1 is not above it, while 2 is.
        assertFalse(UpdateManager.hasUpdate(context, null))
        assertFalse(UpdateManager.hasUpdate(context, UpdateConfig(enabled = false, versionCode = 9)))
        assertFalse(UpdateManager.hasUpdate(context, UpdateConfig(enabled = true, versionCode = 1)))
        assertTrue(UpdateManager.hasUpdate(context, UpdateConfig(enabled = true, versionCode = 2)))

        val offer = UpdateConfig(enabled = true, versionCode = 2, laterCooldownHours = 1)
        assertTrue(UpdateManager.shouldShowDialog(context, offer))
        // Dismissing now starts the one-hour cooldown.
        UpdateManager.setDismissedTime(context)
        assertFalse(UpdateManager.shouldShowDialog(context, offer))
        // A forced offer shows even within the cooldown.
        assertTrue(UpdateManager.shouldShowDialog(context, offer.copy(forceUpdate = true)))
        // Moving the dismissal two hours back, past the one-hour cooldown, makes the dialog show
        // again.
        context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_dismissed_time", System.currentTimeMillis() - 2 * 3600_000L).commit()
        assertTrue(UpdateManager.shouldShowDialog(context, offer))
    }
}
