/*
 * Holds a timecode with the byte position of its cluster.
 */
package com.caldano.app.utils.remux

internal class CuePoint(
    val timecode: Long,
    val clusterPos: Long,
)
