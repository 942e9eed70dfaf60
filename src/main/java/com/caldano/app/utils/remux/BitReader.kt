/*
 * Reads a byte array bit by bit, most significant bit first, and decodes Exp-Golomb codes on top
 * of readBit. Reads past the end yield zero bits instead of failing.
 */
package com.caldano.app.utils.remux

internal class BitReader(private val bytes: ByteArray) {
    private var byteOffset = 0
    private var bitOffset = 0

    fun readBit(): Int {
        if (byteOffset >= bytes.size) return 0
        val current = u8(bytes[byteOffset])
        val bit = (current shr (7 - bitOffset)) and 0x1
        bitOffset += 1
        if (bitOffset == 8) {
            bitOffset = 0
            byteOffset += 1
        }
        return bit
    }

    fun readBits(count: Int): Long {
        var value = 0L
        for (i in 0 until count) {
            value = (value shl 1) or readBit().toLong()
        }
        return value
    }

    // Exp-Golomb unsigned
    fun readUe(): Long {
        var leadingZeros = 0
        while (readBit() == 0 && byteOffset < bytes.size) {
            leadingZeros += 1
        }
        if (leadingZeros == 0) return 0
        val value = readBits(leadingZeros)
        // Example: the bits 00111 give two zeros and then 11 = 3, so the result is 2^2 - 1 + 3 =
        // 6.
        return (1L shl leadingZeros) - 1L + value
    }

    // Exp-Golomb signed
    fun readSe(): Long {
        val next = readUe()
        val value = (next + 1L) / 2L
        // Maps 1, 2, 3, 4 to 1, -1, 2, -2, and 0 stays 0.
        return if ((next and 0x1L) == 0L) -value else value
    }
}
