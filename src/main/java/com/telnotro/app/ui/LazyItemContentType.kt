/*
 * Maps a lazy list index to the content type of the item at that index.
 */
package com.telnotro.app.ui

private class LazyItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
