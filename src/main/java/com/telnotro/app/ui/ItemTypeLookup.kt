package com.telnotro.app.ui

// Maps a lazy-list index to the content type of the item at that index.
internal class ItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
