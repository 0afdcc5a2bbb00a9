package com.telnotro.app.ui

import com.telnotro.app.network.ChainOffer

/**
 * Index-based `contentType` lambda for `LazyListScope.items(...)`: applies
 * the caller's content-type function to the item at the given index.
 */
class ItemContentTypeLookup(
    private val contentType: (ChainOffer) -> Any?,
    private val offers: List<ChainOffer>,
) : Function1<Int, Any?> {
    /**
     * offers must be the list given to items(), or indices reach wrong offers.
     */
    override fun invoke(index: Int): Any? = contentType(offers[index])
}
