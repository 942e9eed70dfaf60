package com.caldano.app.utils.remux

/**
 * Unsigned value of a byte in 0..255, so 0xFF reads as 255 rather than -1.
 */
fun u8(byte: Byte): Int = byte.toInt() and 0xFF

/** The same value as u8(byte), for the call form `byte.u8()`. */
@JvmName("u8Of")
fun Byte.u8(): Int = u8(this)
