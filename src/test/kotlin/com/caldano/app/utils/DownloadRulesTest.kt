/*
 * Checks DownloadManager under Robolectric: parsing an HLS media playlist, building file names,
 * and restoring saved tasks. The private playlist parser is reached through reflection on the
 * DownloadManager object, and the restore test seeds SharedPreferences with a Gson list before
 * calling newProcess.
 */
package com.caldano.app.utils

import android.content.Context
import com.caldano.app.host.newProcess
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    /**
     * n becomes the episode number that the restore test keys tasks by.
     */
    private fun task(n: Int, status: DownloadStatus, title: String? = "Episode $n") =
        DownloadTask("t$n", 7, "A/B: Show", null, n, title, "Sub", "Auto", true, "http://x/stream/7$n/sub", status = status)

    @Test
    fun mediaPlaylistsResolveUrisRangesKeysAndIvs() {
        val text = """
            #EXTM3U
            #EXT-X-MEDIA-SEQUENCE:5
            #EXT-X-KEY:METHOD=AES-128,URI="../keys/k1",IV=0x000102030405060708090A0B0C0D0E0F
            #EXTINF:2.0,
            #EXT-X-BYTERANGE:100@0
            all.ts
            #EXTINF:2.0,
            #EXT-X-BYTERANGE:50
            all.ts
            #EXTINF:2.0,
            http://cdn.example/abs.ts
        """.trimIndent()
        // isAccessible lets invoke reach the private method; its arguments are the playlist text
        // and the URL that relative URIs resolve against.
        val parse = DownloadManager::class.java.getDeclaredMethod("parseMediaPlaylist", String::class.java, String::class.java)
            .apply { isAccessible = true }
        val media = parse.invoke(DownloadManager, text, "http://host/hls/1/360/index.m3u8") as DownloadManager.MediaPlaylist
        assertEquals(5L, media.mediaSequence)
        // ../keys/k1 climbs out of the 360 folder, and the IV loses its 0x prefix.
        assertEquals("http://host/hls/1/keys/k1", media.key.uri)
        assertEquals("AES-128", media.key.method)
        assertEquals("000102030405060708090A0B0C0D0E0F", media.key.ivHex)
        // 100@0 gives 0..99; the next 50, with no offset, continues at 100..149; the absolute URI
        // stays as it is, with a null range.
        assertEquals(
            listOf("http://host/hls/1/360/all.ts" to 0L..99L, "http://host/hls/1/360/all.ts" to 100L..149L, "http://cdn.example/abs.ts" to null),
            media.segments
        )
        val sampleAes = parse.invoke(DownloadManager, "#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"k\"\nseg.ts", "http://h/") as DownloadManager.MediaPlaylist
        assertEquals("SAMPLE-AES", sampleAes.key.method)
    }

    @Test
    fun fileNamesAreSafe() {
        // The number is padded to two digits, the slash becomes an underscore, and a blank title
        // is dropped.
        assertEquals("Episode 03 - A_B (Sub)", DownloadManager.episodeFileName(task(3, DownloadStatus.QUEUED, "A/B")))
        assertEquals("Episode 12 (Sub)", DownloadManager.episodeFileName(task(12, DownloadStatus.QUEUED, " ")))
        // A name of only spaces falls back to Anime.
        assertEquals("A_B_ Show", DownloadManager.sanitize("A/B: Show"))
        assertEquals("Anime", DownloadManager.sanitize("  "))
    }

    @Test
    fun savedTasksComeBackAndRunningOnesAreInterrupted() {
        val context = RuntimeEnvironment.getApplication()
        val saved = listOf(task(1, DownloadStatus.COMPLETED), task(2, DownloadStatus.DOWNLOADING), task(3, DownloadStatus.QUEUED))
        context.getSharedPreferences("anime_downloads", Context.MODE_PRIVATE).edit()
            .putString("download_tasks", Gson().toJson(saved)).commit()
        newProcess()
        val tasks = DownloadManager.tasks.value.associateBy { it.episodeNumber }
        assertEquals(DownloadStatus.COMPLETED, tasks.getValue(1).status)
        assertNull(tasks.getValue(1).error)
        // Downloading and queued tasks both come back FAILED with Interrupted.
        listOf(2, 3).forEach {
            assertEquals(DownloadStatus.FAILED, tasks.getValue(it).status)
            assertEquals("Interrupted", tasks.getValue(it).error)
        }
    }
}
