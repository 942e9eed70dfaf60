/*
 * Writes the given index into the shared state unchanged, so readers of that state recompose.
 */
package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState

internal class RangeIndexSetter(private val rangeIndex: MutableState<Int>) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        rangeIndex.value = index
    }
}
