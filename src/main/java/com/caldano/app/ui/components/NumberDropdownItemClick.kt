package com.caldano.app.ui.components

import androidx.compose.runtime.MutableState

/** Click action for a dropdown item: report selection and close the menu. */
internal class NumberDropdownItemClick(
    private val onSelect: (Int) -> Unit,
    private val v: Int,
    private val expanded: MutableState<Boolean>,
) {
    /**
     * Reports the choice first, then collapses the menu.
     */
    operator fun invoke() { onSelect(v); expanded.value = false }
}
