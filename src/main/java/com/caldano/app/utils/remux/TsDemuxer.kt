/*
 * Splits a byte segment into 188-byte transport packets and routes each one by PID. PID 0 carries
 * the PAT, which gives the PMT PID. PMT packets fill the PID-to-stream-type map and set videoPid
 * and audioPid. Payloads on the listed PIDs are appended to a buffer for each PID. Each
 * payload-unit start turns the previous buffer into a PesPacket through extractAndAdd. pmtPid,
 * streams, videoPid and audioPid persist across process calls, but the PES buffers exist only for
 * one call.
 */
package com.caldano.app.utils.remux

import java.io.ByteArrayOutputStream

/**
 * MPEG-TS demuxer that extracts PES packets from raw TS segments made of 188-byte packets.
 */
class TsDemuxer {
    companion object {
        private const val TS_PACKET_SIZE = 188
    }

    /**
     * Taken from the most recent PAT; until one is seen, no PMT is parsed and every elementary
     * packet is skipped.
     */
    private var pmtPid: Int? = null
    /**
     * Filled with putAll and never cleared, so a PID that a later PMT no longer lists keeps its
     * entry.
     */
    private val streams = mutableMapOf<Int, Int>() // PID -> streamType
    var videoPid: Int? = null
        private set
    var audioPid: Int? = null
        private set

    /**
     * Payload that arrives on a PID before its first unit start is dropped, since no buffer exists
     * yet. A PES still open when the segment ends is parsed at the end of this call and is not
     * continued by the next call.
     */
    fun process(tsSegment: ByteArray): List<PesPacket> {
        val packets = syncPackets(tsSegment)
        val pes = mutableListOf<PesPacket>()
        val pesBuffers = mutableMapOf<Int, ByteArrayOutputStream>()

        for (pkt in packets) {
            val pid = getPid(pkt)
            if (pid == -1) continue
            if (pid == 0) {
                val pat = getPAT(pkt)
                // mutableMapOf keeps insertion order, so this is the first nonzero program in
                // table order.
                if (pat.isNotEmpty()) pmtPid = pat.values.first()
                continue
            }
            if (pmtPid != null && pid == pmtPid) {
                // Only packets that start a unit are parsed, so a PMT must fit in that packet;
                // getPMT rejects a section that runs past it.
                if (checkPusi(pkt)) {
                    val pmt = getPMT(pkt)
                    if (pmt.isNotEmpty()) {
                        streams.putAll(pmt)
                        // If several PIDs share a type, the one iterated last wins.
                        streams.forEach { (npid, st) ->
                            if (st == 0x1B) videoPid = npid
                            if (st == 0x0F) audioPid = npid
                        }
                    }
                }
                continue
            }
            if (!streams.containsKey(pid)) continue
            val payloadOffset = getPayloadOffset(pkt)
            // An adaptation field that fills the whole packet pushes the offset to 188 or beyond,
            // leaving no payload.
            if (payloadOffset < 0 || payloadOffset >= pkt.size) continue
            // A unit start means the bytes buffered so far form one complete PES.
            if (checkPusi(pkt)) {
                pesBuffers[pid]?.let { stream ->
                    if (stream.size() > 0) {
                        val rawPes = stream.toByteArray()
                        extractAndAdd(rawPes, pid, streams[pid] ?: 0, pes)
                        stream.reset()
                    }
                } ?: run { pesBuffers[pid] = ByteArrayOutputStream() }
            }
            // Packets that start a unit are also written after the flush, so each buffer begins
            // with its own PES header.
            pesBuffers[pid]?.write(pkt, payloadOffset, pkt.size - payloadOffset)
        }

        // Leftover PES are added in buffer-creation order, after every PES that completed earlier
        // in the loop.
        for ((pid, stream) in pesBuffers) {
            if (stream.size() > 0) {
                val rawPes = stream.toByteArray()
                extractAndAdd(rawPes, pid, streams[pid] ?: 0, pes)
            }
        }
        return pes
    }

    /**
     * Expects a start code, then a stream id, a 2-byte length, two flag bytes, and the header-data
     * length at byte 8; optional fields start at byte 9.
     */
    private fun extractAndAdd(rawPes: ByteArray, pid: Int, st: Int, output: MutableList<PesPacket>) {
        if (rawPes.size < 9) return
        // Check PES start code: 00 00 01
        if (!(rawPes[0].u8() == 0 && rawPes[1].u8() == 0 && rawPes[2].u8() == 1)) return

        // The top two bits of byte 7 decide the case: 2 means PTS only and 3 means PTS and DTS.
        // With 0 or 1, both stay null, but the payload is still emitted.
        val ptsDtsFlags = (rawPes[7].u8() shr 6) and 0x03
        val pesHeaderLen = rawPes[8].u8()
        val headerStart = 9
        var pts: Long? = null
        var dts: Long? = null

        // The header data must be long enough for 5 bytes per timestamp.
        if (ptsDtsFlags == 0x2 && pesHeaderLen >= 5) {
            // PTS only
            pts = parseTimestamp(rawPes, headerStart)
            dts = null
        } else if (ptsDtsFlags == 0x3 && pesHeaderLen >= 10) {
            // PTS + DTS
            pts = parseTimestamp(rawPes, headerStart)
            dts = parseTimestamp(rawPes, headerStart + 5)
        }

        // For example, flags 3 with a header length of 10 gives a payload starting at byte 19.
        val dataStart = headerStart + pesHeaderLen
        // A header length that runs past the end drops the PES; one that ends exactly at the end
        // yields an empty payload.
        if (dataStart <= rawPes.size) {
            val payload = rawPes.copyOfRange(dataStart, rawPes.size)
            output.add(PesPacket(streamType = st, payload = payload, pts = pts, dts = dts))
        }
    }

    /**
     * A start is accepted only when the byte 188 further on is also 0x47, so a lone 0x47 inside a
     * payload is not taken as sync. A segment of 188 bytes or fewer gives an empty range, so it
     * yields no packets.
     */
    private fun syncPackets(tsSegment: ByteArray): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        var offset = -1
        for (i in 0 until tsSegment.size - TS_PACKET_SIZE) {
            if (tsSegment[i].u8() == 0x47 &&
                (i + TS_PACKET_SIZE >= tsSegment.size || tsSegment[i + TS_PACKET_SIZE].u8() == 0x47)
            ) {
                offset = i
                break
            }
        }
        if (offset == -1) return result

        var pos = offset
        // Trailing bytes too short for a full packet are ignored.
        while (pos + TS_PACKET_SIZE <= tsSegment.size) {
            if (tsSegment[pos].u8() == 0x47) {
                result.add(tsSegment.copyOfRange(pos, pos + TS_PACKET_SIZE))
                pos += TS_PACKET_SIZE
            } else {
                // Resync
                var found = false
                // Scans forward from the bad byte with the same two-sync-byte test; if nothing
                // matches, the rest of the segment is dropped.
                for (i in pos until tsSegment.size - TS_PACKET_SIZE) {
                    if (tsSegment[i].u8() == 0x47 &&
                        (i + TS_PACKET_SIZE >= tsSegment.size || tsSegment[i + TS_PACKET_SIZE].u8() == 0x47)
                    ) {
                        pos = i
                        found = true
                        break
                    }
                }
                if (!found) break
            }
        }
        return result
    }

    /**
     * The PID is 13 bits: the low 5 bits of byte 1 and all of byte 2. For example, 0x41 0x00 gives
     * 0x100.
     */
    private fun getPid(packet: ByteArray): Int =
        ((packet[1].u8() and 0x1F) shl 8) or packet[2].u8()

    private fun checkPusi(packet: ByteArray): Boolean = (packet[1].u8() and 0x40) != 0

    /**
     * In byte 3, bit 0x20 flags an adaptation field and bit 0x10 flags a payload. With an
     * adaptation field, byte 4 holds its length, so a length of 7 puts the payload at 12.
     */
    private fun getPayloadOffset(packet: ByteArray): Int {
        val adaptation = (packet[3].u8() and 0x20) != 0
        val payload = (packet[3].u8() and 0x10) != 0
        if (!payload) return -1
        return if (adaptation) 5 + packet[4].u8() else 4
    }

    /**
     * Returns program number mapped to PMT PID. The pointer field counts the bytes to skip before
     * the section, and the table id there must be 0x00.
     */
    private fun getPAT(packet: ByteArray): Map<Int, Int> {
        val offset = getPayloadOffset(packet)
        if (offset < 0 || packet.size <= offset) return emptyMap()
        var data = packet.copyOfRange(offset, packet.size)
        if (data.isEmpty()) return emptyMap()
        val pointerField = data[0].u8()
        val payloadStart = 1 + pointerField
        if (payloadStart >= data.size) return emptyMap()
        if (data[payloadStart].u8() != 0x00) return emptyMap()
        val sectionLength = ((data[pointerField + 2].u8() and 0x0F) shl 8) or data[pointerField + 3].u8()
        // The length counts bytes after the length field, so the end is payloadStart plus 3 plus
        // sectionLength; a section that runs past this packet is rejected.
        val sectionEnd = pointerField + 4 + sectionLength
        if (sectionEnd > data.size) return emptyMap()
        val programData = data.copyOfRange(payloadStart, sectionEnd)

        val programs = mutableMapOf<Int, Int>()
        // Entries start after the 8-byte section header.
        var pos = 8
        // Program entries are 4 bytes each; the last 4 bytes of the section are the CRC
        while (pos + 4 <= programData.size - 4) {
            val programNum = (programData[pos].u8() shl 8) or programData[pos + 1].u8()
            val pid = ((programData[pos + 2].u8() and 0x1F) shl 8) or programData[pos + 3].u8()
            if (programNum != 0) programs[programNum] = pid
            pos += 4
        }
        return programs
    }

    /**
     * Returns elementary PID mapped to stream type. It skips the pointer field, requires table id
     * 0x02 and a section length of at least 12, and trims the data to the section.
     */
    private fun getPMT(packet: ByteArray): Map<Int, Int> {
        val offset = getPayloadOffset(packet)
        if (offset < 0 || packet.size <= offset) return emptyMap()
        var data = packet.copyOfRange(offset, packet.size)
        if (data.isEmpty()) return emptyMap()
        val pointerField = data[0].u8()
        val sectionStart = pointerField + 1
        if (sectionStart >= data.size) return emptyMap()
        data = data.copyOfRange(sectionStart, data.size)
        if (data.isEmpty() || data[0].u8() != 0x02) return emptyMap()
        val sectionLength = ((data[1].u8() and 0x0F) shl 8) or data[2].u8()
        if (sectionLength < 12) return emptyMap()
        val sectionEnd = 3 + sectionLength
        if (sectionEnd > data.size) return emptyMap()
        data = data.copyOfRange(0, sectionEnd)

        // The 12-bit program info length sits at bytes 10 and 11; that many descriptor bytes are
        // skipped before the stream entries.
        val programInfoLength = ((data[10].u8() shl 8) or data[11].u8()) and 0xFFF
        var pos = 12 + programInfoLength
        val streams = mutableMapOf<Int, Int>()
        val endSection = data.size - 4
        // Each entry is 5 bytes plus its own descriptor bytes, and the loop stops before the
        // 4-byte CRC. A later entry with the same PID overwrites the earlier one.
        while (pos + 5 <= endSection) {
            val streamType = data[pos].u8()
            val elementaryPid = ((data[pos + 1].u8() and 0x1F) shl 8) or data[pos + 2].u8()
            val esInfoLength = ((data[pos + 3].u8() shl 8) or data[pos + 4].u8()) and 0xFFF
            streams[elementaryPid] = streamType
            pos += 5 + esInfoLength
        }
        return streams
    }

    /**
     * Rebuilds 33 bits spread over 5 bytes, dropping the marker bits: 3 bits from b0, 15 from b1
     * and b2, and 15 from b3 and b4. For example, 21 00 05 BF 21 gives 65536 + 24448 + 16 = 90000.
     * Returns null if fewer than 5 bytes remain.
     */
    private fun parseTimestamp(packet: ByteArray, offset: Int): Long? {
        if (packet.size < offset + 5) return null
        val b0 = packet[offset].u8(); val b1 = packet[offset + 1].u8()
        val b2 = packet[offset + 2].u8(); val b3 = packet[offset + 3].u8()
        val b4 = packet[offset + 4].u8()
        return ((b0 and 0x0E).toLong() shl 29) or
               (b1.toLong() shl 22) or
               ((b2 and 0xFE).toLong() shl 14) or
               (b3.toLong() shl 7) or
               ((b4 and 0xFE).toLong() shr 1)
    }
}
