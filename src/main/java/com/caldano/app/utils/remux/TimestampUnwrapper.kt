package com.caldano.app.utils.remux

/**
 * Unwraps 33-bit MPEG-TS timestamps that reset to ~0 when they wrap.
 * MKV requires monotonically increasing timestamps.
 */
internal class TimestampUnwrapper {
    private var lastValue: Long? = null
    private var wrapOffset = 0L

    fun unwrap(value: Long): Long {
        val prev = lastValue
        if (prev != null) {
            val diff = value - prev
            // A jump of more than 2^32, half the 33-bit range, is taken as a wrap and not a real
            // step. For example, prev 0x1FFFFFF00 and value 0x100 give a diff below -2^32, so 2^33
            // is added and the result 0x200000100 lands just after prev.
            if (diff < -0x100000000L) {
                // Timestamp wrapped forward
                wrapOffset += 0x200000000L // 2^33
            } else if (diff > 0x100000000L) {
                // Timestamp wrapped backward
                wrapOffset -= 0x200000000L
            }
        }
        // The raw value is stored, so the next diff compares 33-bit values and not offset ones.
        lastValue = value
        return value + wrapOffset
    }
}
