/*
 * Covers search and the library. The UI tests type in the search field, including a misspelt
 * query, keep a recent search across a restart, and open a favourite from Library. The last test
 * calls SearchViewModel directly to check ranking, the 50-result cap, clearing on a blank query
 * and a search cancelled mid-run; an App runs alongside only so that frames and the main Looper
 * drive the work.
 */
package com.caldano.app

import com.caldano.app.data.model.AnimeItem
import com.caldano.app.host.App
import com.caldano.app.host.Backend
import com.caldano.app.host.newProcess
import com.caldano.app.ui.screens.SearchViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchLibraryTest {
    @Before
    fun setUp() {
        Backend.start()
        newProcess()
    }

    @Test
    fun typingFindsTitlesAndATypoStillFindsThem() {
        val app = App().home()
        app.screen.click("Search")
        app.screen.waitForText("Suggested for You")
        // Typing waits for the index to finish syncing: a titles count must show and Syncing must
        // be gone.
        app.screen.waitUntil("the index") { app.screen.has("titles") && !app.screen.has("Syncing") }
        app.screen.type("Search anime", "Frozen")
        app.screen.waitForText("Frozen Ember")
        assertTrue(app.screen.has("Frozen Lantern"))
        assertFalse(app.screen.has("Suggested for You"))
        // type finds the field by its current value, Frozen, because the placeholder is no longer
        // shown.
        app.screen.type("Frozen", "Frozn Lantrn")
        // Frozen Ember must drop out, since the misspelt query is close to Lantern but not to
        // Ember.
        app.screen.waitUntil("the typo's results") { app.screen.has("Frozen Lantern") && !app.screen.has("Frozen Ember") }
        app.close()
    }

    @Test
    fun openingAResultSavesTheQueryAsARecentSearch() {
        var app = App().home()
        app.screen.click("Search")
        app.screen.waitUntil("the index") { app.screen.has("titles") && !app.screen.has("Syncing") }
        app.screen.type("Search anime", "Lantern")
        // Waiting until Latest Releases is gone ensures the click hits the search result rather
        // than a Home card with the same title.
        app.screen.waitUntil("results alone") { app.screen.has("Frozen Lantern") && !app.screen.has("Latest Releases") }
        app.screen.click("Frozen Lantern")
        app.screen.waitForText("▶ Watch Now")
        app.screen.click("Back")
        app.screen.waitForText("Clear search")
        app.screen.click("Clear search")
        app.screen.waitForText("Recent Searches")
        // Remove Lantern is the remove control for the saved query, found by its content
        // description.
        assertTrue(app.screen.has("Remove Lantern"))
        app.close()

        // After the restart, the recent search has to be read back from storage.
        newProcess()
        app = App().home()
        app.screen.click("Search")
        app.screen.waitForText("Remove Lantern")
        app.screen.click("Remove Lantern")
        app.screen.waitUntil("the recent search to go") { !app.screen.has("Recent Searches") }
        app.close()
    }

    @Test
    fun aFavouriteShowsInLibraryAndOpensItsDetails() {
        val app = App().home()
        app.screen.click("Library")
        app.screen.waitForText("Your library is empty")
        app.screen.click("Home")
        app.screen.waitForText("Latest Releases")
        app.openDetails("Iron Comet")
        app.screen.click("Add to Favorites")
        app.screen.waitForText("Remove from Favorites")
        app.screen.click("Back")
        app.screen.waitForText("Latest Releases")
        app.screen.click("Library")
        app.screen.waitForText("Iron Comet")
        app.screen.click("Iron Comet")
        app.screen.waitForText("30 Episodes")
        app.screen.waitForText("Remove from Favorites")
        app.close()
    }

    @Test
    fun searchRanksSubstringsFirstCapsAtFiftyAndClearsOnBlank() {
        // This view model is built on its own, apart from the one the app's screen uses, and is
        // polled through its flows.
        val vm = SearchViewModel(RuntimeEnvironment.getApplication())
        val app = App()
        // At least 300 synced titles are required before searching.
        app.screen.waitUntil("the index") { !vm.isSyncing.value && vm.syncedCount.value >= 300 }
        // Tidy Lake is added so that it can match tide only as a typo: tidy differs from tide by
        // one letter in four, which is exactly a quarter.
        vm.addLiveAnime(listOf(AnimeItem(9001, "Tidy Lake", null, "1", null)))
        vm.search("tide")
        app.screen.waitUntil("results") { vm.searchResults.value.isNotEmpty() }
        val titles = vm.searchResults.value.map { it.title }
        // Substring matches rank first and the typo match comes last.
        assertEquals("Tidy Lake", titles.last())
        assertTrue(titles.dropLast(1).all { it.contains("tide", ignoreCase = true) })

        // Two edits in a six-letter word is more than the quarter the typo rule allows.
        vm.search("gaxxen")
        // There is no wait loop here: 300 ms of frames pass and then the absence is checked.
        app.screen.advance(300)
        assertTrue(vm.searchResults.value.none { it.title.contains("Garden") })

        vm.search("e")
        app.screen.waitUntil("results") { vm.searchResults.value.isNotEmpty() }
        // A one-letter query matches more titles than the cap, so exactly 50 results come back.
        assertEquals(50, vm.searchResults.value.size)

        vm.search("  ")
        // A query that is blank after trimming clears the results at once, without any frames.
        assertTrue(vm.searchResults.value.isEmpty())

        // A search over a large catalog, cleared while it runs, publishes nothing after the clear.
        vm.addLiveAnime((1..200_000).map { AnimeItem(100_000 + it, "Title $it", null, "1", null) })
        vm.search("tide")
        // Twenty real milliseconds let the search over 200,000 titles begin before the clear. The
        // one second after it gives the search time to finish, so the test can show that nothing
        // is published after the clear.
        Thread.sleep(20)
        vm.search("  ")
        Thread.sleep(1_000)
        assertTrue(vm.searchResults.value.isEmpty())
        app.close()
    }
}
