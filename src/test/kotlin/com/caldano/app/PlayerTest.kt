/*
 * Exercises the player, reached through Home, details and Watch Now. The tests cover the play
 * position, tap and drag gestures, the Quality, Speed, Subtitles and Style sheets, switching
 * episodes and resuming through Continue Watching after a restart, and the error path when the
 * stream fails. Each test starts the server and resets the singletons first. The time labels show
 * the served episodes as four seconds long, and the times expected below rest on that.
 */
package com.caldano.app

import android.content.Context
import com.caldano.app.data.local.LibraryManager
import com.caldano.app.host.App
import com.caldano.app.host.Backend
import com.caldano.app.host.newProcess
import com.caldano.app.utils.SubtitlePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Read fresh on each use, because Robolectric gives each test its own Application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.start()
        newProcess()
    }

    /** Home, the title's details, Watch Now, then waits until the episode plays. */
    private fun watch(title: String): App {
        // openDetails waits for its default text Episodes, so a title whose details never show
        // that text would time out here.
        val app = App().home().openDetails(title)
        app.screen.click("▶ Watch Now")
        // A Pause control on screen is taken as the sign that playback has begun.
        app.screen.waitForText("Pause")
        return app
    }

    private fun App.sheet(name: String, choose: String) {
        // When the sheet's button is not on screen, Pause is clicked first, so playback is paused
        // before the sheet opens.
        if (!screen.has(name)) screen.click("Pause")
        screen.click(name)
        screen.waitForText(choose)
    }

    @Test
    fun watchNowPlaysTheFirstEpisode() {
        val app = watch("Frozen Lantern")
        assertTrue(app.screen.has("Episode 1"))
        // row gathers the texts of the clickable element around the label, so Playing must sit in
        // the same row as Episode 1.
        assertTrue(app.screen.row("Episode 1").contains("Playing"))
        app.screen.waitForText("0:02 / 0:04")
        app.close()
    }

    @Test
    fun controlsPauseSeekAndToggle() {
        val app = watch("Frozen Lantern")
        app.screen.click("Pause")
        app.screen.waitForText("Play")
        // The time label's box is kept so the scrub bar can be found under it later.
        val label = app.screen.boundsOf("/ 0:04", exact = false)
        // Only this box's vertical centre is used; every tap below sets x to 100 px, near the left
        // edge of the video.
        val video = app.screen.boundsOf("Play")
        // With the controls hidden, a drag across the video seeks by its whole length: 600 px of
        // the 1080 px wide video, less the touch slop, is just over two seconds.
        app.screen.tap(video.center.copy(x = 100f))
        // Quality disappearing is taken as the controls being hidden.
        app.screen.waitUntil("the controls to hide") { !app.screen.has("Quality") }
        app.screen.drag(video.center.copy(x = 150f), video.center.copy(x = 750f))
        app.screen.tap(video.center.copy(x = 100f))
        // Waiting 400 ms lets the tap count as a single tap before Pause is clicked.
        app.screen.advance(400)
        app.screen.click("Pause")
        app.screen.advance(600)
        // The message lists the screen texts, so a failure shows the time that was actually
        // reached.
        assertTrue(app.screen.texts().toString(), app.screen.has("0:02 / 0:04"))
        // The scrub bar lies under the time: dragged to just past its middle, it seeks to just past
        // two seconds.
        val bar = label.bottom + 20f
        app.screen.drag(androidx.compose.ui.geometry.Offset(200f, bar), androidx.compose.ui.geometry.Offset(600f, bar))
        app.screen.advance(600)
        assertTrue(app.screen.texts().toString(), app.screen.has("0:02 / 0:04"))
        // A tap on the controls hides them; a tap on the paused video plays it, which shows them.
        app.screen.tap(video.center.copy(x = 100f))
        app.screen.waitUntil("the controls to hide") { !app.screen.has("Quality") }
        // A single tap on the video counts once the double-tap time has passed.
        app.screen.tap(video.center.copy(x = 100f))
        app.screen.advance(400)
        app.screen.waitForText("Pause")
        app.screen.click("Pause")
        // Ten seconds back from two seconds stops at the start.
        app.screen.tap(video.center.copy(x = 100f))
        app.screen.waitUntil("the controls to hide") { !app.screen.has("Quality") }
        // The double tap lands on the left part of the video, the side expected to seek backwards.
        app.screen.doubleTap(video.center.copy(x = 100f))
        // Another tap followed by 400 ms brings the controls back, so the time label can be read.
        app.screen.tap(video.center.copy(x = 100f))
        app.screen.advance(400)
        app.screen.waitForText("Quality")
        app.screen.advance(600)
        assertTrue(app.screen.texts().toString(), app.screen.has("0:00 / 0:04"))
        app.close()
    }

    @Test
    fun sheetsChooseQualitySpeedAndSubtitles() {
        val app = watch("Frozen Lantern")
        app.sheet("Quality", "480p")
        // Auto is the selection before anything is chosen.
        assertTrue(app.screen.row("Auto").contains("✓"))
        app.screen.click("360p")
        app.screen.waitUntil("360p chosen") { app.screen.row("360p").contains("✓") }
        // Choosing 360p moves the tick away from Auto, so only one quality is ticked at a time.
        assertTrue(!app.screen.row("Auto").contains("✓"))
        app.screen.click("Auto")
        app.screen.waitUntil("Auto chosen") { app.screen.row("Auto").contains("✓") }

        app.screen.click("Speed")
        app.screen.waitForText("1.5x")
        app.screen.click("1.5x")
        app.screen.waitUntil("1.5x chosen") { app.screen.row("1.5x").contains("✓") }

        app.screen.click("Subtitles")
        app.screen.waitForText("Spanish")
        assertTrue("the default track is picked", app.screen.row("English").contains("✓"))
        app.screen.click("Spanish")
        app.screen.waitUntil("Spanish chosen") { app.screen.row("Spanish").contains("✓") && !app.screen.row("English").contains("✓") }
        app.screen.click("Off")
        app.screen.waitUntil("subtitles off") { app.screen.row("Off").contains("✓") }
        app.close()
    }

    @Test
    fun subtitleStyleIsKeptAndResets() {
        val app = watch("Frozen Lantern")
        app.sheet("Style", "Mono")
        app.screen.click("Mono")
        app.screen.click("Shadow")
        app.screen.advance(100)
        // After 100 ms of frames, SubtitlePrefs.load already returns the font and edge values that
        // the Mono and Shadow clicks stored.
        assertEquals(3, SubtitlePrefs.load(context).font)
        assertEquals(2, SubtitlePrefs.load(context).edgeType)
        app.screen.click("Reset to defaults")
        app.screen.advance(100)
        // A reset must restore exactly the defaults of SubtitleStylePrefs as constructed with no
        // arguments.
        assertEquals(com.caldano.app.utils.SubtitleStylePrefs(), SubtitlePrefs.load(context))
        app.close()
    }

    @Test
    fun switchingEpisodePlaysItAndLeavingSavesItToContinueWatching() {
        var app = watch("Frozen Lantern")
        app.screen.click("Episode 3")
        // Both the Playing mark and Pause are awaited, so the new episode is actually playing and
        // not just selected.
        app.screen.waitUntil("episode 3 playing") { app.screen.row("Episode 3").contains("Playing") && app.screen.has("Pause") }
        app.screen.waitForText("0:01 / 0:04")
        app.screen.click("Pause")
        // Leaving the player and then details with Back is the path that stores the entry checked
        // below.
        app.screen.click("Back")
        app.screen.waitForText("▶ Watch Now")
        app.screen.click("Back")
        app.screen.waitForText("Continue Watching")
        val saved = LibraryManager.getInstance(context).continueWatching.value.single()
        assertEquals(3, saved.episodeNumber)
        // The entry points at episode 3's stream, and its resume point falls between one and four
        // seconds, which matches the 0:01 seen before pausing.
        assertTrue(saved.embedUrl.endsWith("/stream/1003/sub"))
        assertTrue(saved.resumePositionMs in 1000L..4000L)
        app.close()

        // After the restart, resuming can only rely on what was saved.
        newProcess()
        app = App().home()
        app.screen.waitForText("Continue Watching")
        // Clicking the card labelled Episode 3 on Home opens the player straight away.
        app.screen.click("Episode 3")
        app.screen.waitForText("Pause")
        app.screen.waitForText("/ 0:04")
        app.screen.advance(600)
        // After 600 ms of frames, a resumed episode is already past 0:00.
        assertFalse("resumed, not restarted", app.screen.has("0:00 / 0:04"))
        // Played to its end, the episode leaves Continue Watching.
        app.screen.waitUntil("the end", 30_000) { LibraryManager.getInstance(context).continueWatching.value.isEmpty() }
        app.close()
    }

    @Test
    fun aFailingSourceShowsTheErrorAndGoesBack() {
        val app = App().home().openDetails("Endless Garden", loaded = "8 Episodes")
        // The server is stopped only after the details have loaded, so just the stream requests
        // fail.
        Backend.stop()
        app.screen.click("▶ Watch Now")
        app.screen.waitForText("Quality")
        // MegaPlay fails, then the WebView fallback ends in its timeout.
        repeat(4) { app.screen.skip(10_000) }
        app.screen.waitForText("Could not load a playable stream for this episode.")
        app.screen.click("Go back")
        // Go back returns to the details, recognised by the episode count.
        app.screen.waitForText("8 Episodes")
        app.close()
    }
}
