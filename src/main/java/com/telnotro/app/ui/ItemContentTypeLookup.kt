package com.telnotro.app.ui

/**
 * Adapts a per-item content type to index form; a null result is allowed.
 */
internal class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
