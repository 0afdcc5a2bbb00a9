package com.telnotro.app.ui

import com.telnotro.app.network.ChainOffer

/**
 * Index-based `key` lambda for `LazyListScope.items(...)`: applies the
 * caller's key function to the item at the given index.
 */
class ItemKeyLookup(
    private val key: (ChainOffer) -> Any,
    private val offers: List<ChainOffer>,
) : Function1<Int, Any?> {

    /**
     * The caller's key must differ per offer; Compose rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(offers[index])
}
