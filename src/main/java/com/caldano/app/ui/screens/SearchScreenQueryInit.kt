package com.caldano.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates the initial, empty search query state.
 */
internal object SearchScreenQueryInit : Function0<MutableState<String>> {
    /**
     * Each call returns a fresh state, so callers never share one query.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
