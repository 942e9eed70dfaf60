/*
 * Drives Home and the details screen end to end against the local server process. Each test starts
 * the server, drops the singletons' in-memory state as a fresh process would, builds the app, and
 * acts by visible text through PhoneScreen. The tests cover paging of the grid, failures while the
 * server is stopped, the Continue Watching row, a favourite kept across a restart, and Watch Now.
 * Titles such as Frozen Lantern are served by the backend, so the expectations change together
 * with its catalogue.
 */
package com.caldano.app

import androidx.compose.ui.geometry.Offset
import com.caldano.app.data.local.LibraryManager
import com.caldano.app.data.model.ContinueWatchingItem
import com.caldano.app.host.App
import com.caldano.app.host.Backend
import com.caldano.app.host.newProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeDetailsTest {
    @Before
    fun setUp() {
        // Starting comes first so the app's first request finds the server. start returns at once
        // if the process is already alive, so calling it in every setup costs nothing.
        Backend.start()
        // Drops LibraryManager's in-memory instance, so anything an earlier test saved is read
        // back from storage rather than carried over in memory.
        newProcess()
    }

    /**
     * Scrolls the first scrollable node by 3000 px per frame until the condition holds, and fails
     * after waitUntil's default of 20 s.
     */
    private fun App.scrollToBottom(until: () -> Boolean) = screen.waitUntil("the end of the grid") {
        screen.scroll(3000f)
        until()
    }

    @Test
    fun scrollingToTheBottomLoadsTheNextPage() {
        val app = App().home()
        app.screen.waitForText("Frozen Lantern")
        // The test treats Distant Voyage as a second-page title: it must be absent before
        // scrolling and present after.
        assertFalse(app.screen.has("Distant Voyage"))
        app.scrollToBottom { app.screen.has("Distant Voyage") }
        app.close()
    }

    @Test
    fun aFailedNextPageKeepsTheListAndLoadsAgainLater() {
        val app = App().home()
        // With the server down, the request for the next page fails while the first page stays on
        // screen.
        Backend.stop()
        app.scrollToBottom { app.screen.has("Azure Circuit") }
        // Two seconds of frames give the failure time to surface; neither the full-screen error
        // nor page 2 may appear, because a failed later page keeps the list.
        app.screen.advance(2000)
        assertFalse(app.screen.has("Failed to load anime"))
        assertFalse(app.screen.has("Distant Voyage"))
        Backend.start()
        // Scrolling away and back to the end gives the list a fresh chance to request page 2 now
        // that the server is up again.
        app.screen.waitUntil("page 2 after scrolling away and back") {
            app.screen.scroll(-6000f)
            app.screen.advance(300)
            app.screen.scroll(6000f)
            app.screen.advance(300)
            app.screen.has("Distant Voyage")
        }
        app.close()
    }

    @Test
    fun aFailedFirstPageShowsTheErrorAndRetryLoads() {
        // Stopping the server before App() makes the very first page fail, which brings up the
        // full error text with its Retry button.
        Backend.stop()
        val app = App()
        app.screen.waitForText("Failed to load anime: No Internet Connection")
        Backend.start()
        app.screen.click("Retry")
        app.screen.waitForText("Frozen Lantern")
        app.close()
    }

    @Test
    fun continueWatchingShowsAndItsDeleteButtonClearsIt() {
        // A saved entry for episode 7, whose stream path is on this server, puts the row on Home
        // before the app starts.
        LibraryManager.getInstance(RuntimeEnvironment.getApplication())
            .addContinueWatching(ContinueWatchingItem(3, "Iron Comet", null, 7, Backend.url + "stream/3007/sub", 1500))
        val app = App().home()
        app.screen.waitForText("Episode 7")
        // The delete button closes the header row, after its title.
        val header = app.screen.boundsOf("Continue Watching")
        // The tap lands 60 px right of the title's right edge and goes through pointer events, not
        // a semantics click.
        app.screen.tap(Offset(header.right + 60f, header.center.y))
        app.screen.waitUntil("the row to go") { !app.screen.has("Continue Watching") }
        // Besides the row leaving the screen, the stored list must be empty too.
        assertTrue(LibraryManager.getInstance(RuntimeEnvironment.getApplication()).continueWatching.value.isEmpty())
        app.close()
    }

    @Test
    fun cardsLabelTheirEpisodes() {
        val app = App().home()
        // The labels are checked only after scrolling to Azure Circuit, so the cards that carry
        // them have been composed.
        app.scrollToBottom { app.screen.has("Azure Circuit") }
        app.screen.waitForText("Ongoing")
        assertTrue(app.screen.has("Upcoming"))
        assertTrue(app.screen.has("30 Episodes"))
        app.close()
    }

    @Test
    fun detailsLoadAndTheFavouriteSurvivesARestart() {
        var app = App().home()
        // The second argument is the text that proves the details have loaded, here the episode
        // count.
        app.openDetails("Frozen Lantern", "12 Episodes")
        app.screen.waitForText("Read More")
        // Read More expands the synopsis and its label turns to Show Less.
        app.screen.click("Read More")
        app.screen.waitForText("Show Less")
        app.screen.click("Add to Favorites")
        app.screen.waitForText("Remove from Favorites")
        app.screen.click("Back")
        app.screen.waitForText("Latest Releases")
        app.close()

        // After the simulated restart, the favourite can only come back from storage, since the
        // in-memory LibraryManager was dropped.
        newProcess()
        app = App().home()
        app.openDetails("Frozen Lantern", "12 Episodes")
        app.screen.waitForText("Remove from Favorites")
        app.close()
    }

    @Test
    fun watchNowPlaysTheFirstEpisodeWithASource() {
        val app = App().home()
        app.openDetails("Little Garden", "6 Episodes")
        app.screen.click("▶ Watch Now")
        // Episode 2 is expected rather than Episode 1: Watch Now must pass over an episode that
        // has no playable source.
        app.screen.waitForText("Episode 2")
        app.close()
    }

    @Test
    fun watchNowWithoutEpisodesToasts() {
        val app = App().home()
        app.scrollToBottom { app.screen.has("Azure Orchard") }
        // Watch Now is the load marker here because the test is about a title without episodes, so
        // there is no episode count to wait for.
        app.openDetails("Azure Orchard", loaded = "▶ Watch Now")
        // A second of frames lets the details settle before the click.
        app.screen.advance(1000)
        app.screen.click("▶ Watch Now")
        // The toast is read straight after the click, which runs the click action and then one
        // frame.
        assertEquals(
            "Could not load a playable source for this anime. Check your connection and try again.",
            ShadowToast.getTextOfLatestToast()
        )
        app.close()
    }
}
