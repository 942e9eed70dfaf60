/*
 * Checks TsToMkvRemuxer and H264Parser by reading the written MKV back through MkvReader, a small
 * EBML walker. Each remux test feeds whole .ts segments to processChunk and closes the remuxer
 * before reading the file. It then asserts the codec IDs, the video size, the block count per
 * track and the segment length. Single-track inputs come from dropping one PID's TS packets from
 * the same segments.
 */
package com.caldano.app.utils

import com.caldano.app.utils.remux.H264Parser
import com.caldano.app.utils.remux.TsToMkvRemuxer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.HexFormat

/** Reads back an MKV file's EBML elements: the header, the tracks and the blocks. */
class MkvReader(private val bytes: ByteArray) {
    class Element(val id: Long, val start: Int, val size: Int)

    /**
     * The walker descends into these master elements, so their children follow them in elements,
     * depth first in file order.
     */
    private val masters = setOf(0x18538067L, 0x1654AE6BL, 0xAEL, 0xE0L, 0xE1L, 0x1F43B675L, 0x1A45DFA3L)
    val elements = ArrayList<Element>().also { walk(0, bytes.size, it) }

    private fun walk(from: Int, to: Int, out: MutableList<Element>) {
        var pos = from
        while (pos < to) {
            // The ID's length is the position of the first set bit in its first byte: 0x80..0xFF
            // gives 1 and 0x40..0x7F gives 2. The ID keeps that marker bit.
            val idLength = Integer.numberOfLeadingZeros(bytes[pos].toInt() and 0xFF) - 23
            var id = 0L
            repeat(idLength) { id = (id shl 8) or (bytes[pos + it].toLong() and 0xFF) }
            pos += idLength
            val sizeLength = Integer.numberOfLeadingZeros(bytes[pos].toInt() and 0xFF) - 23
            // The size drops its marker bit. A one-byte 0x81 masked with 0x7F is 1; for 0x40 0x02
            // the mask 0x3F leaves 0, and the next byte makes it 2.
            var size = (bytes[pos].toLong() and (0xFFL shr sizeLength))
            for (i in 1 until sizeLength) size = (size shl 8) or (bytes[pos + i].toLong() and 0xFF)
            pos += sizeLength
            // start is the offset of the element's data, just past the size, which is where
            // string, uint and blockTrack read.
            val element = Element(id, pos, size.toInt())
            out += element
            if (id in masters) walk(pos, pos + element.size, out)
            pos += element.size
        }
    }

    fun all(id: Long) = elements.filter { it.id == id }
    fun string(e: Element) = String(bytes, e.start, e.size)
    fun uint(e: Element) = (0 until e.size).fold(0L) { v, i -> (v shl 8) or (bytes[e.start + i].toLong() and 0xFF) }
    /**
     * The block's first byte is its track number as a one-byte EBML number, so this holds only for
     * tracks 1 to 127.
     */
    fun blockTrack(e: Element) = bytes[e.start].toInt() and 0x7F
}

class RemuxTest {
    @Test
    fun mpegTsBecomesAnMkvWithH264AndAacTracks() {
        // A longer file already at the path is replaced, not written over.
        val out = File("target/remux-test.mkv").apply { writeBytes(ByteArray(1 shl 20)) }
        val remuxer = TsToMkvRemuxer(out.path)
        listOf("seg0.ts", "seg1.ts").forEach { remuxer.processChunk(File("stubs/backend/media/v360/$it").readBytes()) }
        remuxer.close()

        val mkv = MkvReader(out.readBytes())
        assertEquals("matroska", mkv.string(mkv.all(0x4282).single()))
        assertEquals(listOf("V_MPEG4/ISO/AVC", "A_AAC"), mkv.all(0x86).map(mkv::string))
        assertEquals(640L, mkv.uint(mkv.all(0xB0).single()))
        assertEquals(360L, mkv.uint(mkv.all(0xBA).single()))
        val blocks = mkv.all(0xA3).groupBy(mkv::blockTrack)
        // Four seconds: 25 frames a second of video, 44100 / 1024 AAC frames a second of audio.
        assertEquals(100, blocks.getValue(1).size)
        // 4 × 44100 / 1024 is about 172.3, hence a range rather than one count.
        assertTrue(blocks.getValue(2).size in 170..174)
        // The segment's size is what follows its header.
        val segment = mkv.all(0x18538067).single()
        // If the old 1 MiB of zeros stayed behind, the file would be longer than the segment's
        // end.
        assertEquals(out.length().toInt(), segment.start + segment.size)
    }

    /** A test segment without the packets of one PID: 0x100 is its video, 0x101 its audio. */
    private fun segment(name: String, droppedPid: Int) = File("stubs/backend/media/v360/$name").readBytes().toList().chunked(188)
        .filter { (it[1].toInt() and 0x1F shl 8 or (it[2].toInt() and 0xFF)) != droppedPid }.flatten().toByteArray()

    @Test
    fun aStreamWithOneTrackIsWrittenWithThatTrack() {
        // Video alone, long enough that the muxer opens before the stream ends.
        val video = File("target/remux-video.mkv").apply { delete() }
        val remuxer = TsToMkvRemuxer(video.path)
        // Six segments are three times the four seconds of the first test, hence the 300 video
        // blocks below.
        repeat(3) { listOf("seg0.ts", "seg1.ts").forEach { remuxer.processChunk(segment(it, 0x101)) } }
        // isOpened is checked before close, so the file was started while data was still arriving.
        assertTrue(remuxer.isOpened)
        remuxer.close()
        var mkv = MkvReader(video.readBytes())
        assertEquals(listOf("V_MPEG4/ISO/AVC"), mkv.all(0x86).map(mkv::string))
        assertEquals(300, mkv.all(0xA3).size)

        // Audio alone and short: written when the remuxer closes.
        val audio = File("target/remux-audio.mkv").apply { delete() }
        TsToMkvRemuxer(audio.path).apply { processChunk(segment("seg0.ts", 0x100)); close() }
        mkv = MkvReader(audio.readBytes())
        assertEquals(listOf("A_AAC"), mkv.all(0x86).map(mkv::string))
        assertTrue(mkv.all(0xA3).isNotEmpty())
    }

    @Test
    fun anSpsWithAVideoSignalTypeStillGivesItsSizeAndFrameRate() {
        // Baseline SPS for 640x360 whose VUI has video format, full range and BT.709 colours before
        // its timing: 50 / (2 * 1) = 25 frames a second. Then a PPS and an IDR slice.
        val sps = "6742c01eda0280bfe59b808080a000000300200000065080"
        val parser = H264Parser()
        // Three Annex B NAL units, each after a 00000001 start code, are passed in one call.
        parser.processPes(HexFormat.of().parseHex("00000001${sps}0000000168ce3c800000000165888000"), 0, 0)
        parser.processPes(null, null, null)
        val info = checkNotNull(parser.spsInfo)
        assertEquals(listOf(640, 360), listOf(info.width, info.height))
        assertEquals(25.0, info.fps, 1e-9)
    }
}
