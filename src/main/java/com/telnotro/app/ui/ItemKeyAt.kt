package com.telnotro.app.ui

import com.telnotro.app.network.OfferDto

/**
 * Maps a list index to the key of the offer at that index.
 */
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<OfferDto>
) : (Int) -> Any {
    /**
     * index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
