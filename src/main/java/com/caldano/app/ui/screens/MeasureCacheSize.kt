/*
 * Suspend function object that returns the result of measureCache for the stored context, so
 * callers can await it from a coroutine.
 */
package com.caldano.app.ui.screens

import android.content.Context

import kotlinx.coroutines.CoroutineScope

/**
 * Measures the current cache footprint in bytes.
 */
internal class MeasureCacheSize(private val context: Context) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long {
        return measureCache(
            context
        )
    }
}
