package com.caldano.app.ui.screens

/** Orders map entries by their Int key. */
internal class EntryKeyComparator : Comparator<Map.Entry<Int, *>> {
    /**
     * Ascending by key; compareValues avoids overflow that subtracting the keys could cause.
     */
    override fun compare(o1: Map.Entry<Int, *>, o2: Map.Entry<Int, *>): Int = compareValues(o1.key, o2.key)
}
