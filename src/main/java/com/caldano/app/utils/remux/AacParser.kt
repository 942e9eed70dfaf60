/*
 * Splits ADTS-framed AAC, fed one PES payload at a time, into raw frames stamped with 90 kHz
 * timestamps. processPes appends each payload to an internal buffer and cuts out every complete
 * frame. Any trailing partial frame is kept for the next call. The stream parameters come from the
 * first header seen and later feed getSamplingRate and buildAudioSpecificConfig.
 */
package com.caldano.app.utils.remux

import java.io.ByteArrayOutputStream

internal class AacParser {
    private val buffer = ByteArrayOutputStream()
    var audioObjectType: Int? = null
        private set
    var samplingFrequencyIndex: Int? = null
        private set
    var channelConfiguration: Int? = null
        private set

    private var nextPts: Long? = null
    private var nextDts: Long? = null

    fun processPes(payload: ByteArray?, pts: Long?, dts: Long?): List<ParsedAacFrame> {
        if (payload != null) {
            buffer.write(payload)
        }
        if (pts != null) {
            nextPts = pts
            // A PES timestamp resets the running clock, and without a DTS the PTS is used for
            // both.
            nextDts = dts ?: pts
        }

        val frames = mutableListOf<ParsedAacFrame>()
        val data = buffer.toByteArray()
        var offset = 0

        // At least 8 bytes must remain from offset so the header fields up to offset+5 can be
        // read.
        while (offset < data.size - 7) {
            // ADTS sync word (12 bits set)
            if (u8(data[offset]) == 0xFF && (u8(data[offset + 1]) and 0xF0) == 0xF0) {
                val protectionAbsent = (u8(data[offset + 1]) and 0x01) == 0x01
                // The header holds a 2-bit profile (plus one gives the object type), a 4-bit
                // sampling index, a 3-bit channel config split across two bytes, and a 13-bit
                // frame length that includes the header.
                val aot = ((u8(data[offset + 2]) shr 6) and 0x3) + 1
                val freqIdx = (u8(data[offset + 2]) shr 2) and 0xF
                val channelConfig = ((u8(data[offset + 2]) and 0x1) shl 2) or ((u8(data[offset + 3]) shr 6) and 0x3)
                val frameLength = ((u8(data[offset + 3]) and 0x3) shl 11) or (u8(data[offset + 4]) shl 3) or ((u8(data[offset + 5]) shr 5) and 0x7)

                // Only the first header sets the stream parameters, and later headers are not
                // compared against it.
                if (samplingFrequencyIndex == null) {
                    audioObjectType = aot
                    samplingFrequencyIndex = freqIdx
                    channelConfiguration = channelConfig
                }

                val headerLength = if (protectionAbsent) 7 else 9
                // A length shorter than its own header is a false sync: look for the next one.
                if (frameLength < headerLength) { offset++; continue }
                val frameEnd = offset + frameLength
                // A frame that runs past the buffer end stops the scan, and its bytes stay
                // buffered for the next call.
                if (frameEnd > data.size) break

                val payloadData = data.copyOfRange(offset + headerLength, frameEnd)
                val pes = nextPts
                val dtsFrame = nextDts

                // Frames found before any PTS has arrived are consumed but not returned.
                if (pes != null && dtsFrame != null) {
                    frames.add(ParsedAacFrame(payloadData, pes, dtsFrame))
                    val samplingRate = getSamplingRate()
                    if (samplingRate > 0) {
                        // 1024 samples per frame on a 90 kHz clock
                        val duration = (1024.0 * 90000.0 / samplingRate.toDouble()).toLong()
                        nextPts = pes + duration
                        nextDts = dtsFrame + duration
                    }
                }

                offset = frameEnd
            } else {
                offset++
            }
        }

        // Drops the consumed bytes. If nothing was consumed, the buffer already holds all the
        // data.
        if (offset > 0) {
            val remaining = data.copyOfRange(offset, data.size)
            buffer.reset()
            buffer.write(remaining)
        }

        return frames
    }

    fun getSamplingRate(): Long {
        // An unset index or one above 12 falls back to 44100.
        return when (samplingFrequencyIndex) {
            0 -> 96000L
            1 -> 88200L
            2 -> 64000L
            3 -> 48000L
            4 -> 44100L
            5 -> 32000L
            6 -> 24000L
            7 -> 22050L
            8 -> 16000L
            9 -> 12000L
            10 -> 11025L
            11 -> 8000L
            12 -> 7350L
            else -> 44100L
        }
    }

    fun buildAudioSpecificConfig(): ByteArray? {
        val aot = audioObjectType ?: return null
        val sf = samplingFrequencyIndex ?: return null
        val ch = channelConfiguration ?: return null
        // Packs 5 bits of object type, 4 bits of sampling index and 4 bits of channel config. For
        // example, type 2, index 4 and channels 2 give 0x12 0x10.
        val first = ((aot shl 3) or ((sf shr 1) and 0x7)).toByte()
        val second = (((sf and 0x1) shl 7) or (ch shl 3)).toByte()
        return byteArrayOf(first, second)
    }
}
