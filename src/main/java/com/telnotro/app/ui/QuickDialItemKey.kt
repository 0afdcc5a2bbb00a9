package com.telnotro.app.ui

import com.telnotro.app.network.OfferDto

/**
 * A key block from [LazyGridScope.items] converted to an `(Int) -> Any` by capturing
 * [key] and [items].
 */
internal class QuickDialItemKey(
    private val key: (OfferDto) -> Any,
    private val items: List<OfferDto>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key lambda sees only the offer, not the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
