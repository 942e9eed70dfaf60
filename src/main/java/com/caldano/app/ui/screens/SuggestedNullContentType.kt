package com.caldano.app.ui.screens

/**
 * Content type for suggested anime items; always null.
 */
internal object SuggestedNullContentType : Function1<Any?, Nothing?> {
    /**
     * A null type for every item puts all cells in one reuse pool.
     */
    override fun invoke(index: Any?): Nothing? = null
}
