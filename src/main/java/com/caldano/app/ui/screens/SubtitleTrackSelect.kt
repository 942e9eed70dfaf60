/*
 * Handler that passes its fixed index and false to onSelect, whereas SubtitleOffSelect passes null
 * and true.
 */
package com.caldano.app.ui.screens

internal class SubtitleTrackSelect (
private val                  onSelect: (Int?, Boolean) -> Unit,
                             private val index: Int

) : () -> Unit {

    override fun invoke() {

        onSelect(index, false)

    }

}
