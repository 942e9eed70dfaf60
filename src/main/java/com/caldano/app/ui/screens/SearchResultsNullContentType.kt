package com.caldano.app.ui.screens

/**
 * Content type for search result items; always null.
 */
internal object SearchResultsNullContentType : Function1<Any?, Nothing?> {
    /**
     * A null type for every item puts all cells in one reuse pool.
     */
    override fun invoke(index: Any?): Nothing? = null
}
