/*
 * Returns a Variant's height as a comparable key, exactly like VariantHeightKey.
 */
package com.caldano.app.utils

private object VariantHeightKeyFallback : (DownloadManager.Variant) -> Comparable<*> {
    override fun invoke(it: DownloadManager.Variant): Comparable<*> {
        return it.height
    }
}
