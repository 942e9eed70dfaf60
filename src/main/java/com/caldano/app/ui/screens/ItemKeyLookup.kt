package com.caldano.app.ui.screens

/**
 * Key provider for a lazy list: maps an index to the key of the item at that
 * index by closing over the items list.
 */
internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must lie within items or get throws; keys must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
