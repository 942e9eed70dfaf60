/*
 * Builds EBML elements as byte arrays: an ID, a size as a variable-length integer, then the
 * payload. vint and id encode the header parts, and data joins them. uint, float and string turn
 * typed values into payloads before passing them to data.
 */
package com.caldano.app.utils.remux

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Ebml {
    // EBML variable-size integer: the leading marker bit gives the length
    fun vint(value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        when {
            // Each branch picks the shortest width whose 7-bits-per-byte value space holds the
            // value, with the marker bit set in the first byte. The bounds are exclusive, so 5
            // takes one byte (0x85) but 0x7F takes two (0x40 0x7F).
            value < 0x7FL -> {
                out.write((0x80L or value).toInt())
            }

            // Example: 300 is 0x12C, which encodes as 0x41 0x2C.
            value < 0x3FFFL -> {
                out.write((0x40L or (value ushr 8)).toInt())
                out.write((value and 0xFFL).toInt())
            }

            value < 0x1FFFFFL -> {
                out.write(((value ushr 16) or 0x20L).toInt())
                out.write(((value ushr 8) and 0xFFL).toInt())
                out.write((value and 0xFFL).toInt())
            }

            value < 0xFFFFFFFL -> {
                out.write(((value ushr 24) or 0x10L).toInt())
                out.write(((value ushr 16) and 0xFFL).toInt())
                out.write(((value ushr 8) and 0xFFL).toInt())
                out.write((value and 0xFFL).toInt())
            }

            value < 0x7FFFFFFFFL -> {
                out.write(((value ushr 32) or 0x08L).toInt())
                out.write(((value ushr 24) and 0xFFL).toInt())
                out.write(((value ushr 16) and 0xFFL).toInt())
                out.write(((value ushr 8) and 0xFFL).toInt())
                out.write((value and 0xFFL).toInt())
            }

            value < 0x3FFFFFFFFFFL -> {
                out.write(((value ushr 40) or 0x04L).toInt())
                out.write(((value ushr 32) and 0xFFL).toInt())
                out.write(((value ushr 24) and 0xFFL).toInt())
                out.write(((value ushr 16) and 0xFFL).toInt())
                out.write(((value ushr 8) and 0xFFL).toInt())
                out.write((value and 0xFFL).toInt())
            }

            value < 0x1FFFFFFFFFFFFL -> {
                out.write(((value ushr 48) or 0x02L).toInt())
                out.write(((value ushr 40) and 0xFFL).toInt())
                out.write(((value ushr 32) and 0xFFL).toInt())
                out.write(((value ushr 24) and 0xFFL).toInt())
                out.write(((value ushr 16) and 0xFFL).toInt())
                out.write(((value ushr 8) and 0xFFL).toInt())
                out.write((value and 0xFFL).toInt())
            }

            else -> {
                // Eight-byte form: the marker byte 0x01 followed by the low 56 bits of the value.
                out.write(0x01)
                out.write(((value ushr 48) and 0xFFL).toInt())
                out.write(((value ushr 40) and 0xFFL).toInt())
                out.write(((value ushr 32) and 0xFFL).toInt())
                out.write(((value ushr 24) and 0xFFL).toInt())
                out.write(((value ushr 16) and 0xFFL).toInt())
                out.write(((value ushr 8) and 0xFFL).toInt())
                out.write((value and 0xFFL).toInt())
            }
        }
        return out.toByteArray()
    }

    /**
     * Writes the ID's own big-endian bytes in the fewest bytes that hold it, e.g. four for
     * 0x1A45DFA3 and one for 0xA3. No marker is added, so any length marker must already be part
     * of the value.
     */
    fun id(value: Int): ByteArray {
        val out = ByteArrayOutputStream()
        when {
            value > 0xFFFFFF -> {
                out.write((value ushr 24) and 0xFF)
                out.write((value ushr 16) and 0xFF)
                out.write((value ushr 8) and 0xFF)
                out.write(value and 0xFF)
            }

            value > 0xFFFF -> {
                out.write((value ushr 16) and 0xFF)
                out.write((value ushr 8) and 0xFF)
                out.write(value and 0xFF)
            }

            value > 0xFF -> {
                out.write((value ushr 8) and 0xFF)
                out.write(value and 0xFF)
            }

            else -> out.write(value and 0xFF)
        }
        return out.toByteArray()
    }

    fun data(id: Int, data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(id(id))
        // The size counts only the payload, not the ID or the size field itself.
        out.write(vint(data.size.toLong()))
        out.write(data)
        return out.toByteArray()
    }

    fun uint(id: Int, value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val bytes = mutableListOf<Byte>()
        var remaining = value
        // Produces minimal big-endian bytes: 300 gives 0x01 0x2C, and the do-while still emits one
        // 0x00 byte for 0. A negative value runs to eight bytes because ushr shifts in zeros.
        do {
            bytes.add(0, (remaining and 0xFFL).toByte())
            remaining = remaining ushr 8
        } while (remaining > 0)
        out.write(bytes.toByteArray())
        return data(id, out.toByteArray())
    }

    fun float(id: Int, value: Double): ByteArray {
        // The payload is always eight bytes, a big-endian IEEE 754 double.
        val buffer = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
        buffer.putDouble(value)
        return data(id, buffer.array())
    }

    fun string(id: Int, value: String): ByteArray {
        // The payload is UTF-8 bytes, so its size is the byte count rather than the character
        // count.
        return data(id, value.toByteArray(Charsets.UTF_8))
    }
}
