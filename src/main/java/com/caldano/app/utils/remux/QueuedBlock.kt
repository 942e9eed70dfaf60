/*
 * Holds one frame that the remuxer queues until it is sorted by DTS and written to track 1 or 2.
 */
package com.caldano.app.utils.remux

internal class QueuedBlock(
    val trackNumber: Int,
    val data: ByteArray,
    val pts: Long,
    val dts: Long,
    val isKeyframe: Boolean,
)
