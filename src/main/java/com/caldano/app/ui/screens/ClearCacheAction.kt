/*
 * Click handler that runs clearCacheNow and writes the byte count it reports back into the shared
 * cacheBytes state.
 */
package com.caldano.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

internal class ClearCacheAction(
    private val context: Context,
    private val cacheBytes: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        clearCacheNow(
            context,
            { cacheBytes.value = it }
        )
    }
}
