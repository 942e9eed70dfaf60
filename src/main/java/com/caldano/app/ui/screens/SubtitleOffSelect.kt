/*
 * Calls onSelect with a null index and true.
 */
package com.caldano.app.ui.screens

internal class SubtitleOffSelect (
private val                onSelect: (Int?, Boolean) -> Unit

) : () -> Unit {

    override fun invoke() {

        onSelect(null, true)

    }

}
