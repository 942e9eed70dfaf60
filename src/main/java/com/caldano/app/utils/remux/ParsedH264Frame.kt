/*
 * One H.264 access unit, its timestamps and keyframe flag.
 */
package com.caldano.app.utils.remux

internal class ParsedH264Frame(
    val data: ByteArray,
    val pts: Long,
    val dts: Long,
    val isKeyframe: Boolean
)
