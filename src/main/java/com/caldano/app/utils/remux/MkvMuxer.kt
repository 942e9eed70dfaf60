/*
 * Writes a Matroska file with up to one H.264 video track and one AAC audio track. open must run
 * first: it writes the EBML header, a Segment of unknown size, reserved room for the SeekHead,
 * Info with a zero Duration, and Tracks. writeBlock appends SimpleBlocks to an in-memory cluster,
 * which is written out when the next cluster starts, and records cue points for video keyframes.
 * close writes the last cluster and the Cues, then seeks back to fill in the SeekHead, Duration
 * and Segment size.
 */
package com.caldano.app.utils.remux

import java.io.ByteArrayOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer

internal class MkvMuxer(path: String) {

    // A file already at the path is emptied, so none of it outlasts the new output.
    private val outputFile = RandomAccessFile(path, "rw").apply { setLength(0) }

    /**
     * Offset of the first byte of Segment content; SeekHead and cue positions are stored relative
     * to it.
     */
    private var segmentDataStart = -1L
    private var segmentSizePosition = -1L
    /**
     * Absolute offset of Duration, which is rewritten in close; Tracks is located 11 bytes after
     * it.
     */
    private var durationPosition = -1L
    private var seekHeadPosition = -1L
    private var cuesPosition = -1L

    /**
     * Blocks of the open cluster, or null between clusters; clusterTimecode is in milliseconds and
     * is -1 before the first block.
     */
    private var clusterBuffer: ByteArrayOutputStream? = null
    private var clusterTimecode: Long = -1

    private val cues = mutableListOf<CuePoint>()
    private var currentClusterPos = -1L

    private var maxTimecodeMs: Long = 0
    private var isOpen = true

    private companion object {
        const val VOID_ID = 0xEC.toByte()
    }

    private class EbmlBuffer {
        private val out = ByteArrayOutputStream()

        fun writeAll(data: ByteArray) = out.write(data)
        fun write(b: Int) = out.write(b)
        fun toByteArray(): ByteArray = out.toByteArray()
    }

    fun open(
        videoCodecPrivate: ByteArray?,
        audioCodecPrivate: ByteArray?,
        sampleRate: Double,
        channels: Int,
        width: Int = 1920,
        height: Int = 1080,
        fps: Double = 0.0
    ) {
        val ebmlData = concat(
            Ebml.uint(0x4286, 1), // EBMLVersion
            Ebml.uint(0x42F7, 1), // EBMLReadVersion
            Ebml.uint(0x42F2, 4), // EBMLMaxIDLength
            Ebml.uint(0x42F3, 8), // EBMLMaxSizeLength
            Ebml.string(0x4282, "matroska"), // DocType
            Ebml.uint(0x4287, 4), // DocTypeVersion
            Ebml.uint(0x4285, 2) // DocTypeReadVersion
        )
        writeAll(Ebml.data(0x1A45DFA3, ebmlData)) // EBML header

        writeAll(Ebml.id(0x18538067)) // Segment
        segmentSizePosition = outputFile.filePointer
        // Unknown size (01 followed by seven FF), replaced by the real size in close.
        writeAll(sizeOf8Bytes(-1L))
        segmentDataStart = outputFile.filePointer

        // Space reserved for the SeekHead, rewritten in close()
        seekHeadPosition = outputFile.filePointer
        // A 96-byte Void: the ID, size byte 0x80|94 and 94 zero bytes; Info therefore begins 96
        // bytes into the Segment.
        writeAll(byteArrayOf(VOID_ID, (0x80 or 94).toByte()))
        writeAll(ByteArray(94))

        val infoData = concat(
            Ebml.uint(0x2AD7B1, 1_000_000), // TimecodeScale
            Ebml.string(0x4D80, "CaldaNo Muxer"), // MuxingApp
            Ebml.string(0x5741, "CaldaNo") // WritingApp
        )
        // Info size includes the Duration element written after it
        val infoSize = infoData.size + 11
        writeAll(Ebml.id(0x1549A966)) // Info
        writeAll(Ebml.vint(infoSize.toLong()))
        writeAll(infoData)

        durationPosition = outputFile.filePointer
        writeAll(Ebml.float(0x4489, 0.0)) // Duration

        val tracks = EbmlBuffer()
        // Video is track 1 and audio is track 2; only keyframes on track 1 get cue points.
        if (videoCodecPrivate != null) {
            val vt = EbmlBuffer()
            vt.writeAll(Ebml.uint(0xD7, 1)) // TrackNumber
            vt.writeAll(Ebml.uint(0x73C5, 1)) // TrackUID
            vt.writeAll(Ebml.uint(0x83, 1)) // TrackType
            vt.writeAll(Ebml.string(0x86, "V_MPEG4/ISO/AVC")) // CodecID
            // DefaultDuration is in nanoseconds, e.g. fps 25 gives 40000000.
            if (fps > 0) vt.writeAll(Ebml.uint(0x23E383, (1_000_000_000 / fps).toLong())) // DefaultDuration
            vt.writeAll(Ebml.data(0x63A2, videoCodecPrivate)) // CodecPrivate
            vt.writeAll(Ebml.data(0xE0, concat( // Video
                Ebml.uint(0xB0, width.toLong()), Ebml.uint(0xBA, height.toLong())
            )))
            tracks.writeAll(Ebml.data(0xAE, vt.toByteArray())) // TrackEntry
        }
        if (audioCodecPrivate != null) {
            val at = EbmlBuffer()
            at.writeAll(Ebml.uint(0xD7, 2)) // TrackNumber
            at.writeAll(Ebml.uint(0x73C5, 2)) // TrackUID
            at.writeAll(Ebml.uint(0x83, 2)) // TrackType
            at.writeAll(Ebml.string(0x86, "A_AAC")) // CodecID
            at.writeAll(Ebml.data(0x63A2, audioCodecPrivate)) // CodecPrivate
            at.writeAll(Ebml.data(0xE1, concat( // Audio
                Ebml.float(0xB5, sampleRate),
                Ebml.uint(0x9F, channels.toLong())
            )))
            tracks.writeAll(Ebml.data(0xAE, at.toByteArray())) // TrackEntry
        }
        writeAll(Ebml.data(0x1654AE6B, tracks.toByteArray())) // Tracks
    }

    /**
     * Ignored after close. The 90 kHz pts becomes milliseconds to match the 1 ms TimecodeScale,
     * e.g. 180000 becomes 2000.
     */
    fun writeBlock(trackNumber: Int, data: ByteArray, pts90k: Long, isKeyframe: Boolean) {
        if (!isOpen) return
        val timecodeMs = pts90k / 90
        if (timecodeMs > maxTimecodeMs) maxTimecodeMs = timecodeMs

        var relativeTimecode = timecodeMs - clusterTimecode
        // A new cluster starts at the first block, or when a block lies more than 5000 ms after or
        // 30000 ms before the cluster timecode.
        if (clusterTimecode == -1L || relativeTimecode > 5000 || relativeTimecode < -30000) {
            flushCluster()
            clusterTimecode = timecodeMs
            // Nothing else is written between flushes, so this cluster will land at the current
            // position.
            currentClusterPos = outputFile.filePointer - segmentDataStart
            clusterBuffer = ByteArrayOutputStream()
            clusterBuffer!!.write(Ebml.uint(0xE7, clusterTimecode)) // Cluster Timecode
            relativeTimecode = 0
        }

        if (trackNumber == 1 && isKeyframe) {
            // For example, keyframes at 0, 500 and 1200 ms give cues at 0 and 1200.
            if (cues.isEmpty() || timecodeMs - cues.last().timecode > 1000) {
                cues += CuePoint(timecodeMs, currentClusterPos)
            }
        }

        // The block header is the track number as a vint, a signed 16-bit big-endian offset from
        // the cluster timecode, and a flags byte.
        val clampedRelative = relativeTimecode.coerceIn(-32768, 32767)
        val flags = if (isKeyframe) 0x80 else 0x00
        val blockData = EbmlBuffer()
        blockData.writeAll(Ebml.vint(trackNumber.toLong()))
        blockData.write(((clampedRelative ushr 8) and 0xFF).toInt())
        blockData.write(((clampedRelative and 0xFF)).toInt())
        blockData.write(flags)
        blockData.writeAll(data)
        clusterBuffer!!.write(Ebml.data(0xA3, blockData.toByteArray())) // SimpleBlock
    }

    fun close() {
        if (!isOpen) return

        flushCluster()
        cuesPosition = outputFile.filePointer - segmentDataStart
        val cuesPoints = EbmlBuffer()
        for (cue in cues) {
            val cueTrackPos = Ebml.data(0xB7, concat(
                Ebml.uint(0xF7, 1), Ebml.uint(0xF1, cue.clusterPos)
            ))
            cuesPoints.writeAll(Ebml.data(0xBB, concat(
                Ebml.uint(0xB3, cue.timecode), cueTrackPos
            )))
        }
        writeAll(Ebml.data(0x1C53BB6B, cuesPoints.toByteArray())) // Cues

        // Measured before the back-patching, which only overwrites existing bytes.
        val fileEnd = outputFile.length()
        if (seekHeadPosition != -1L) {
            val relInfo = seekEntry(0x1549A966, seekHeadPosition + 96 - segmentDataStart)
            val relTracks = seekEntry(0x1654AE6B, durationPosition + 11 - segmentDataStart)
            val relCues = seekEntry(0x1C53BB6B, cuesPosition)
            val seekData = concat(relInfo, relTracks, relCues)
            val seekHeadData = Ebml.data(0x114D9B74, seekData) // SeekHead

            outputFile.seek(seekHeadPosition)
            writeAll(seekHeadData)

            // The leftover space gets a Void with a one-byte size, e.g. a 60-byte SeekHead leaves
            // 36: the ID, size byte 0xA2 (34) and 34 zeros.
            val remaining = 96 - seekHeadData.size
            if (remaining >= 2) {
                writeAll(byteArrayOf(VOID_ID))
                val voidPayload = remaining - 1 - 1
                writeAll(byteArrayOf((voidPayload or 0x80).toByte()))
                if (voidPayload > 0) writeAll(ByteArray(voidPayload))
            }
        }

        // The value is in milliseconds; Duration stays 0.0 when no block had a positive timestamp.
        if (durationPosition != -1L && maxTimecodeMs > 0) {
            outputFile.seek(durationPosition)
            writeAll(Ebml.float(0x4489, maxTimecodeMs.toDouble())) // Duration
        }

        if (segmentSizePosition != -1L && segmentDataStart != -1L) {
            val segSizeVal = fileEnd - segmentDataStart
            outputFile.seek(segmentSizePosition)
            writeAll(sizeOf8Bytes(segSizeVal))
        }

        outputFile.close()
        isOpen = false
    }

    /**
     * Writes the buffered cluster with its exact size and clears the buffer.
     */
    private fun flushCluster() {
        val data = clusterBuffer ?: return
        val clusterBytes = data.toByteArray()
        clusterBuffer = null

        writeAll(Ebml.id(0x1F43B675)) // Cluster
        writeAll(Ebml.vint(clusterBytes.size.toLong()))
        writeAll(clusterBytes)
    }

    // Seek element holding a SeekID and SeekPosition
    private fun seekEntry(targetId: Int, position: Long): ByteArray = Ebml.data(
        0x4DBB, concat(
            Ebml.data(0x53AB, Ebml.id(targetId)), Ebml.uint(0x53AC, position)
        )
    )

    private fun writeAll(data: ByteArray) = outputFile.write(data)

    // An 8-byte EBML size, so it can be rewritten in place; -1 is the "unknown" size.
    private fun sizeOf8Bytes(size: Long): ByteArray =
        if (size < 0) byteArrayOf(0x01) + ByteArray(7) { 0xFF.toByte() }
        else ByteBuffer.allocate(8).putLong(size).array().also { it[0] = 0x01 }

    private fun concat(vararg arrays: ByteArray): ByteArray =
        ByteArrayOutputStream().apply { arrays.forEach { write(it) } }.toByteArray()
}
