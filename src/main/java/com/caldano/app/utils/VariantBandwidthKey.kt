/*
 * Key function returning a Variant's bandwidth for comparison-based ordering.
 */
package com.caldano.app.utils

private object VariantBandwidthKey : (DownloadManager.Variant) -> Comparable<*> {
    override fun invoke(it: DownloadManager.Variant): Comparable<*> {
        return it.bandwidth
    }
}
