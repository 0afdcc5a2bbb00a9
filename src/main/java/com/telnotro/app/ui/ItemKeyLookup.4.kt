package com.telnotro.app.ui

/**
 * Resolves the key of the item at a given index by applying [key] to that element of [items].
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; there is no bounds check here.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
