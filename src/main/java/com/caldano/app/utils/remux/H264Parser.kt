/*
 * Converts H.264 data carried in PES payloads into length-prefixed access units and keeps the
 * stream's parameter sets. processPes collects payloads until a packet with a timestamp, or a null
 * payload, closes the access unit. parseBuffer then splits the unit at 00 00 01 start codes, gives
 * each NAL unit a 4-byte big-endian length prefix and records any SPS and PPS. The first SPS is
 * also decoded by parseSps into width, height and frame rate. Once both parameter sets have been
 * seen, buildAvcc packs the latest ones into a decoder configuration record.
 */
package com.caldano.app.utils.remux

import java.io.ByteArrayOutputStream

internal class H264Parser {

    private val buffer = ByteArrayOutputStream()
    /**
     * Timestamps of the buffered access unit, taken from the packet that started it.
     */
    private var currentPts: Long? = null
    private var currentDts: Long? = null

    var sps: ByteArray? = null
        private set
    var pps: ByteArray? = null
        private set
    /**
     * Decoded from the first SPS only; later SPS units replace sps but never this.
     */
    var spsInfo: SpsInfo? = null
        private set

    /**
     * Process a PES payload. Call with pts=null for continuation packets.
     * When payload=null, flush any buffered data.
     * Returns a ParsedH264Frame when an Access Unit is assembled (or null if still buffering).
     */
    fun processPes(payload: ByteArray?, pts: Long?, dts: Long?): ParsedH264Frame? {
        var result: ParsedH264Frame? = null

        // A timestamped packet starts a new access unit, so the buffered bytes are emitted with
        // the previous timestamps before these are overwritten below.
        if (pts != null && buffer.size() > 0) {
            result = parseBuffer(buffer.toByteArray(), currentPts!!, currentDts!!)
            buffer.reset()
        }

        if (pts != null) {
            currentPts = pts
            // Without a DTS the PTS is used, e.g. pts=90000 and dts=null give 90000 for both.
            currentDts = dts ?: pts
        }

        if (payload != null) {
            buffer.write(payload)
        } else if (buffer.size() > 0 && currentPts != null) {
            result = parseBuffer(buffer.toByteArray(), currentPts!!, currentDts!!)
            buffer.reset()
        }

        return result
    }

    private fun parseBuffer(data: ByteArray, pts: Long, dts: Long): ParsedH264Frame {
        val nals = mutableListOf<ByteArray>()
        var i = 0

        // Bytes before the first start code are skipped; a 4-byte code 00 00 00 01 matches from
        // its second byte.
        while (i < data.size - 2) {
            if (u8(data[i]) == 0x00 && u8(data[i + 1]) == 0x00 && u8(data[i + 2]) == 0x01) break
            i++
        }
        while (i < data.size - 2) {
            if (u8(data[i]) == 0x00 && u8(data[i + 1]) == 0x00 && u8(data[i + 2]) == 0x01) {
                i += 3
                var end = -1
                var j = i
                while (j < data.size - 2) {
                    if (u8(data[j]) == 0x00 && u8(data[j + 1]) == 0x00 && u8(data[j + 2]) == 0x01) {
                        end = j; break
                    }
                    j++
                }
                var nalEnd = if (end != -1) end else data.size
                // One trailing zero is dropped because it is the first byte of a following 4-byte
                // start code, e.g. AB 00 00 00 01 ends the NAL at AB.
                if (nalEnd > i && u8(data[nalEnd - 1]) == 0x00) nalEnd--
                nals.add(data.copyOfRange(i, nalEnd))
                i = if (end != -1) end else data.size
            } else i++
        }

        var isKeyframe = false
        val outBuffer = ByteArrayOutputStream()

        for (nal in nals) {
            if (nal.isEmpty()) continue
            // The low five bits hold nal_unit_type; an SPS (7), a PPS (8) or an IDR slice (5)
            // marks the whole frame as a keyframe.
            val type = u8(nal[0]) and 0x1F

            if (type == 7) {
                sps = nal
                if (spsInfo == null) spsInfo = parseSps(nal)
                isKeyframe = true
            }
            if (type == 8) {
                pps = nal
                isKeyframe = true
            }
            if (type == 5) isKeyframe = true

            // A 300-byte NAL gets the prefix 00 00 01 2C; this 4-byte length matches the size
            // buildAvcc declares.
            val len = nal.size
            outBuffer.write((len ushr 24) and 0xFF)
            outBuffer.write((len ushr 16) and 0xFF)
            outBuffer.write((len ushr 8) and 0xFF)
            outBuffer.write(len and 0xFF)
            outBuffer.write(nal)
        }

        return ParsedH264Frame(
            data = outBuffer.toByteArray(),
            pts = pts,
            dts = dts,
            isKeyframe = isKeyframe
        )
    }

    /**
     * Returns null until both an SPS and a PPS have been seen.
     */
    fun buildAvcc(): ByteArray? {
        val s = sps ?: return null
        val p = pps ?: return null
        if (s.size < 4) return null

        val buf = ByteArrayOutputStream()
        // Version 1, then profile, compatibility flags and level copied from SPS bytes 1 to 3.
        buf.write(0x01)
        buf.write(u8(s[1]))
        buf.write(u8(s[2]))
        buf.write(u8(s[3]))
        // 0xFF declares 4-byte NAL lengths and 0xE1 one SPS, with the reserved bits set; the sizes
        // that follow are 16-bit big-endian.
        buf.write(0xFF)
        buf.write(0xE1)
        buf.write((s.size ushr 8) and 0xFF)
        buf.write(s.size and 0xFF)
        buf.write(s)
        buf.write(0x01)
        buf.write((p.size ushr 8) and 0xFF)
        buf.write(p.size and 0xFF)
        buf.write(p)
        return buf.toByteArray()
    }

    private fun parseSps(nal: ByteArray): SpsInfo? {
        if (nal.size < 4) return null
        // Emulation prevention bytes are removed, so 00 00 03 01 reads as 00 00 01 before bit
        // parsing.
        val rbsp = ByteArrayOutputStream()
        for (k in nal.indices) {
            if (k > 1 && u8(nal[k]) == 0x03 && u8(nal[k - 1]) == 0x00 && u8(nal[k - 2]) == 0x00)
                continue
            rbsp.write(u8(nal[k]))
        }
        val br = BitReader(rbsp.toByteArray())

        br.readBits(8) // NAL header
        val profileIdc = br.readBits(8).toInt()
        br.readBits(8)
        br.readBits(8)
        br.readUe()

        var chromaFormatIdc = 1
        // These profiles carry chroma format, bit depths and optional scaling lists, which must be
        // read past; other profiles imply 4:2:0.
        if (profileIdc in listOf(44, 83, 86, 100, 110, 118, 122, 128, 244, 134, 135, 138, 139)) {
            chromaFormatIdc = br.readUe().toInt()
            if (chromaFormatIdc == 3) br.readBit()
            br.readUe(); br.readUe(); br.readBit()
            if (br.readBit() == 1) {
                // There are 8 scaling lists, or 12 with 4:4:4; the first six have 16 entries and
                // the rest 64, and deltas stop being read once next reaches zero.
                val cnt = if (chromaFormatIdc != 3) 8 else 12
                for (k in 0 until cnt) {
                    if (br.readBit() == 1) {
                        val sz = if (k < 6) 16 else 64
                        var last = 8; var next = 8
                        for (l in 0 until sz) {
                            if (next != 0) next = (last + br.readSe().toInt() + 256) % 256
                            last = if (next == 0) last else next
                        }
                    }
                }
            }
        }

        br.readUe()
        val pocType = br.readUe()
        if (pocType == 0L) br.readUe()
        else if (pocType == 1L) {
            br.readBit(); br.readSe(); br.readSe()
            val cnt = br.readUe().toInt()
            for (k in 0 until cnt) br.readSe()
        }

        br.readUe(); br.readBit()
        val picWidthMinus1 = br.readUe().toInt()
        val picHeightMinus1 = br.readUe().toInt()
        val frameMbsOnly = br.readBit()
        if (frameMbsOnly == 0) br.readBit()
        br.readBit()
        val cropFlag = br.readBit()

        var width = (picWidthMinus1 + 1) * 16
        // Sizes are counted in 16-pixel macroblocks, and height doubles when frames are coded as
        // field pairs (frameMbsOnly=0).
        var height = (picHeightMinus1 + 1) * 16 * (2 - frameMbsOnly)

        if (cropFlag == 1) {
            val cropLeft = br.readUe(); val cropRight = br.readUe()
            val cropTop = br.readUe(); val cropBottom = br.readUe()
            // Crop offsets are in chroma units; with 4:2:0, a coded height of 1088 and
            // cropBottom=4 give 1088-4*2=1080.
            val cropUnitX = if (chromaFormatIdc == 1 || chromaFormatIdc == 2) 2 else 1
            val cropUnitY = if (chromaFormatIdc == 1) 2 * (2 - frameMbsOnly) else 2 - frameMbsOnly
            width -= (cropLeft + cropRight).toInt() * cropUnitX
            height -= (cropTop + cropBottom).toInt() * cropUnitY
        }

        // Stays 0.0 without VUI timing info; the VUI fields before it are read only to reach it.
        var fps = 0.0
        if (br.readBit() == 1) {
            if (br.readBit() == 1) {
                if (br.readBits(8) == 0xFFL) { br.readBits(16); br.readBits(16) }
            }
            if (br.readBit() == 1) br.readBit()
            if (br.readBit() == 1) {
                br.readBits(3); br.readBit() // video_format, video_full_range_flag
                if (br.readBit() == 1) { br.readBits(8); br.readBits(8); br.readBits(8) }
            }
            if (br.readBit() == 1) { br.readUe(); br.readUe() }
            if (br.readBit() == 1) {
                val fpsDen = br.readBits(32)
                val fpsNum = br.readBits(32)
                // time_scale over twice num_units_in_tick, e.g. 60000/(2*1001) ≈ 29.97.
                if (fpsDen > 0) fps = fpsNum.toDouble() / (2.0 * fpsDen)
            }
        }

        return SpsInfo(width, height, fps)
    }
}
