/*
 * Key function returning a Variant's height for comparison-based ordering.
 */
package com.caldano.app.utils

private object VariantHeightKey : (DownloadManager.Variant) -> Comparable<*> {
    override fun invoke(it: DownloadManager.Variant): Comparable<*> {
        return it.height
    }
}
