/*
 * One AAC frame's bytes with presentation and decoding timestamps.
 */
package com.caldano.app.utils.remux

internal class ParsedAacFrame(val data: ByteArray, val pts: Long, val dts: Long)
