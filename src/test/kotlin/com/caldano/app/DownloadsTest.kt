/*
 * Robolectric tests that drive the download flow through the UI helpers from com.caldano.app.host.
 * They open a title's download dialog, choose mode, episodes and quality, then check toasts, the
 * Downloads tab, the files under DownloadManager.downloadsRoot and the contents of the written MKV
 * files. Before each test, setUp starts the Backend and calls newProcess. The failure tests stop
 * the Backend only after the dialog has loaded its qualities, so opening the dialog still works.
 * Every test closes its App at the end.
 */
package com.caldano.app

import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import com.caldano.app.host.App
import com.caldano.app.host.Backend
import com.caldano.app.host.forgetExtractedStreams
import com.caldano.app.host.newProcess
import com.caldano.app.utils.DownloadManager
import com.caldano.app.utils.DownloadStatus
import com.caldano.app.utils.MkvReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * A getter, so every use reads the application Robolectric currently provides instead of one
     * captured when the test object was built.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.start()
        // All-files access is asked of the primary external volume.
        ShadowEnvironment.addExternalDir("sdcard")
        newProcess()
    }

    /** Details of the title, then its download dialog with the qualities loaded. */
    private fun openDialog(title: String): App {
        // Waiting for both Mode and 480p ensures the dialog and its quality list are on screen
        // before the caller clicks anything in it.
        val app = App().home().openDetails(title)
        app.screen.click("📥 Download")
        app.screen.waitForText("Mode")
        app.screen.waitForText("480p")
        return app
    }

    private fun App.downloadsTab() {
        screen.click("Back")
        screen.waitForText("Latest Releases")
        screen.click("Downloads")
    }

    /**
     * Sorted so assertions do not depend on listing order. A missing folder makes listFiles return
     * null, which orEmpty turns into an empty list.
     */
    private fun episodeFiles(title: String) = File(DownloadManager.downloadsRoot(), title).listFiles().orEmpty().map { it.name }.sorted()

    /**
     * single() requires exactly one element with ID 0xBA and throws otherwise. Its value is read
     * as an unsigned integer and compared with the number in the chosen quality label, such as 360
     * for 360p.
     */
    private fun mkvHeight(file: File) = MkvReader(file.readBytes()).let { it.uint(it.all(0xBA).single()) }

    @Test
    fun oneEpisodeAtAChosenQualityDownloadsThenDeletes() {
        val app = openDialog("Frozen Lantern")
        assertTrue(app.screen.has("Auto"))
        app.screen.click("360p")
        app.screen.click("Download")
        assertEquals("1 download started", ShadowToast.getTextOfLatestToast())
        app.downloadsTab()
        app.screen.waitForText("Completed", 30_000)
        assertTrue(app.screen.has("Episode 1"))
        assertEquals(listOf("Episode 01 - Episode 1 (Sub).mkv", "Episode 01 - Episode 1 (Sub).vtt"), episodeFiles("Frozen Lantern"))
        assertEquals(360L, mkvHeight(File(DownloadManager.downloadsRoot(), "Frozen Lantern/Episode 01 - Episode 1 (Sub).mkv")))

        app.screen.click("Delete download")
        app.screen.waitForText("No downloads yet")
        assertEquals(emptyList<String>(), episodeFiles("Frozen Lantern"))
        app.close()
    }

    @Test
    fun aBatchOfTwoDubbedEpisodesAndTheEncryptedTitleDownload() {
        var app = openDialog("Frozen Lantern")
        app.screen.click("Dub")
        app.screen.click("Batch")
        app.screen.click("1")
        app.screen.waitForText("2", exact = true)
        app.screen.click("2")
        app.screen.waitForText("480p")
        app.screen.click("480p")
        app.screen.click("Download")
        assertEquals("2 downloads started", ShadowToast.getTextOfLatestToast())
        // This test never opens the Downloads tab, so it waits on DownloadManager.tasks instead of
        // on screen text.
        app.screen.waitUntil("both episodes", 40_000) { DownloadManager.tasks.value.count { it.status == DownloadStatus.COMPLETED } == 2 }
        assertEquals(listOf("Episode 01 - Episode 1 (Dub).mkv", "Episode 02 - Episode 2 (Dub).mkv"), episodeFiles("Frozen Lantern"))
        assertEquals(480L, mkvHeight(File(DownloadManager.downloadsRoot(), "Frozen Lantern/Episode 02 - Episode 2 (Dub).mkv")))
        app.close()

        // Tasks from the first title remain in DownloadManager.tasks after the app is closed, so
        // the wait below expects 3 completed: the 2 dubbed episodes plus this one.
        app = openDialog("Silent Harbor")
        app.screen.click("Download")
        app.screen.waitUntil("the encrypted episode", 30_000) { DownloadManager.tasks.value.count { it.status == DownloadStatus.COMPLETED } == 3 }
        val mkv = MkvReader(File(DownloadManager.downloadsRoot(), "Silent Harbor/Episode 01 - Episode 1 (Sub).mkv").readBytes())
        // Counts elements with ID 0xA3 whose track is 1, and the encrypted title must still yield
        // exactly 100 of them.
        assertEquals(100, mkv.all(0xA3).count { mkv.blockTrack(it) == 1 })
        app.close()
    }

    @Test
    fun aRunningDownloadShowsItsNotificationAndCancels() {
        val app = openDialog("Iron Comet")
        // The Backend is stopped and extracted streams are forgotten after the dialog has loaded,
        // and the test expects the download to still show Downloading after a 1000 ms advance.
        Backend.stop()
        forgetExtractedStreams()
        app.screen.click("Download")
        app.downloadsTab()
        app.screen.waitForText("Cancel")
        app.screen.advance(1000)
        assertTrue(app.screen.has("Downloading"))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // The expected notification text is "Downloading", the title, a middle dot, then "Ep" and
        // the episode number.
        assertTrue(notifications.any { shadowOf(it).contentText == "Downloading Iron Comet · Ep 1" })
        app.screen.click("Cancel")
        app.screen.waitForText("Cancelled")
        // Retried, then deleted while it runs: with no task left, the service stops.
        app.screen.click("Retry")
        app.screen.waitUntil("the retry to run") { DownloadService.isRunning() }
        app.screen.click("Delete download")
        app.screen.waitForText("No downloads yet")
        app.screen.waitUntil("the service to stop") { !DownloadService.isRunning() }
        app.close()
    }

    @Test
    fun aFailedDownloadRetries() {
        val app = openDialog("Endless Garden")
        // Unlike the cancel test, streams are not forgotten here, and the task is expected to end
        // as Failed. Restarting the Backend before Retry lets the retried task complete.
        Backend.stop()
        app.screen.click("Download")
        app.downloadsTab()
        app.screen.waitForText("Failed:")
        Backend.start()
        app.screen.click("Retry")
        app.screen.waitForText("Completed", 30_000)
        app.close()
    }

    @Test
    fun storageRefusedToasts() {
        // Setting the all-files-access op to ignored makes the download button request the system
        // settings screen instead of opening the dialog.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_IGNORED)
        val app = App().home().openDetails("Frozen Lantern")
        app.screen.click("📥 Download")
        val request = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", request.intent.action)
        // Answering that request with RESULT_CANCELED must produce the toast and leave the dialog
        // closed, which the missing Mode text confirms.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Storage access is required to download episodes", ShadowToast.getTextOfLatestToast())
        assertFalse(app.screen.has("Mode"))
        app.close()
    }
}
