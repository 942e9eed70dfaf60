/*
 * Groups a video stream's frame width, height and frame rate into one value.
 */
package com.caldano.app.utils.remux

class SpsInfo(
    val width: Int,
    val height: Int,
    val fps: Double,
)
