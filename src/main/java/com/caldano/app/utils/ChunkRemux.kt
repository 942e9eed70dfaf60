/*
 * Passes each byte chunk it receives to the wrapped remuxer's processChunk, acting as a suspending
 * chunk consumer.
 */
package com.caldano.app.utils

import com.caldano.app.utils.remux.TsToMkvRemuxer

private class ChunkRemux(private val remuxer: TsToMkvRemuxer) : suspend (ByteArray) -> Unit {
    override suspend fun invoke(bytes: ByteArray) {
        remuxer.processChunk(bytes)
    }
}
