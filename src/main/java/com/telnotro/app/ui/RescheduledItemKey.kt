/*
 * Maps a list index to the key computed for the item there.
 */
package com.telnotro.app.ui

class RescheduledItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
