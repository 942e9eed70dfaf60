/*
 * Carries one reassembled PES payload with its stream type, plus PTS and DTS when the header had
 * them.
 */
package com.caldano.app.utils.remux

class PesPacket(
    val streamType: Int,
    val payload: ByteArray,
    val pts: Long?,
    val dts: Long?,
)
