package com.telnotro.app.ui

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items; the content type may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
