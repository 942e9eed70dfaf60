/*
 * Returns a Variant's bandwidth as a comparable key, exactly like VariantBandwidthKey.
 */
package com.caldano.app.utils

private object VariantBandwidthKeyFallback : (DownloadManager.Variant) -> Comparable<*> {
    override fun invoke(it: DownloadManager.Variant): Comparable<*> {
        return it.bandwidth
    }
}
