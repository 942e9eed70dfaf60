/*
 * Writes each byte chunk, unchanged and in call order, to the given output stream.
 */
package com.caldano.app.utils

import java.io.FileOutputStream

private class FileChunkWriter(private val out: FileOutputStream) : suspend (ByteArray) -> Unit {
    override suspend fun invoke(bytes: ByteArray) {
        out.write(bytes)
    }
}
