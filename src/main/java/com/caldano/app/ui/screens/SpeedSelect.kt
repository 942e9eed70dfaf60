/*
 * Handler that, each time it is invoked, passes its fixed speed to onSelect.
 */
package com.caldano.app.ui.screens

internal class SpeedSelect (
private val       onSelect: (Float) -> Unit,
                  private val speed: Float

) : () -> Unit {

    override fun invoke() {

        onSelect(speed)

    }

}
