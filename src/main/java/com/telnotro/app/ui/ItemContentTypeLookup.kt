/*
 * Maps an index to its item's content type; an index outside the list throws.
 */
package com.telnotro.app.ui

internal class ItemContentTypeLookup<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
