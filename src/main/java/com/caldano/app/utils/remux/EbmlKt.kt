@file:JvmName("EbmlKt")

package com.caldano.app.utils.remux

/**
 * Unsigned value of a byte in 0..255, so 0xFF reads as 255 rather than -1.
 */
fun u8(byte: Byte): Int = byte.toInt() and 0xFF
