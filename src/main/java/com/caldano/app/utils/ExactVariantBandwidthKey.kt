/*
 * Extracts the bandwidth of a (String, Variant) pair's Variant as a comparable key; the string is
 * ignored.
 */
package com.caldano.app.utils

import kotlin.Pair

private object ExactVariantBandwidthKey : (Pair<String, DownloadManager.Variant>) -> Comparable<*> {
    override fun invoke(it: Pair<String, DownloadManager.Variant>): Comparable<*> {
        return it.second.bandwidth
    }
}
