package com.telnotro.app.ui

/** Resolves the content type of the item at a given index by applying [contentType] to that
 *  element of [items]. */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; there is no bounds check here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
