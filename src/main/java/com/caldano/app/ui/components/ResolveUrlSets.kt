/*
 * Resolves the available qualities for each URL in parallel, launching one IO-dispatcher task per
 * URL in the caller's scope.
 */
package com.caldano.app.ui.components

import com.caldano.app.utils.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class ResolveUrlSets(
    private val urls: List<String>,
) : suspend (CoroutineScope) -> List<List<String>> {
    override suspend fun invoke(scope: CoroutineScope): List<List<String>> {
        val deferredResults = urls.map { url ->
            scope.async(Dispatchers.IO) { DownloadManager.resolveQualities(url) }
        }
        // Results come back in the same order as the input URLs, and a failure in any task makes
        // this call throw.
        return deferredResults.awaitAll()
    }
}
