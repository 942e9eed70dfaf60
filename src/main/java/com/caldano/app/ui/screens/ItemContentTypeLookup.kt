package com.caldano.app.ui.screens

/**
 * Content-type provider for a lazy list: maps an index to the content type of
 * the item at that index by closing over the items list.
 */
internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must lie within the captured list; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
