/*
 * Maps an index to its item's key; an index outside the list throws.
 */
package com.telnotro.app.ui

internal class ItemKeyLookup<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
