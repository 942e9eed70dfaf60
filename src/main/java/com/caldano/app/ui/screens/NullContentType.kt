package com.caldano.app.ui.screens

/**
 * Function-class instance equivalent to `contentType = { null }` —
 * a content-type provider that always returns null.
 */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every item into one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
