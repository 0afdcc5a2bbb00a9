/*
 * Maps a lazy list index to the key computed from the item there.
 */
package com.telnotro.app.ui

private class LazyItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
