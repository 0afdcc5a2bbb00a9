package com.telnotro.app.ui

// Maps a lazy-list index to the key of the item at that index.
internal class UntypedItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or the list lookup throws.
     */
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
