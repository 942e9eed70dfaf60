/*
 * Groups four integers into one immutable value that is compared field by field.
 */
package com.caldano.app.ui.screens

internal data class EpisodeRange(
    val start: Int,
    val end: Int,
    val firstIndex: Int,
    val lastIndex: Int,
)
