package com.caldano.app.ui.screens

/**
 * Maps an item index of the search results grid to the key of that item.
 */
private class SearchResultsItemKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * key gets the element, not the index; an out-of-range index throws.
     */
    override fun invoke(item: Int): Any? = key(items[item])
}
