/*
 * Pairs an ok flag with a SeriesData payload that callers must null-check.
 */
package com.caldano.app.data.model

data class SeriesResponse(val ok: Boolean, val data: SeriesData?)
