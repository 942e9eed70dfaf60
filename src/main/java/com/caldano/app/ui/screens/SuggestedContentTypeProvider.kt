package com.caldano.app.ui.screens

/**
 * Maps an item index of the suggested anime grid to the content type of that item.
 */
internal class SuggestedContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * contentType gets the element at item; an out-of-range index throws.
     */
    override fun invoke(item: Int): Any? = contentType(items[item])
}
