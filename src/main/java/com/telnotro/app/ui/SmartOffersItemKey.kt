/*
 * Turns a per-offer key function into an index-based lookup over the captured items.
 */
package com.telnotro.app.ui

import com.telnotro.app.network.SmartOfferDto

class SmartOffersItemKey(private val key: (SmartOfferDto) -> Any?, private val items: List<SmartOfferDto>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
