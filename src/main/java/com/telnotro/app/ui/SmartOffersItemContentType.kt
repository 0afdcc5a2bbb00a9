/*
 * Turns a per-offer content-type function into an index-based lookup over the captured items.
 */
package com.telnotro.app.ui

import com.telnotro.app.network.SmartOfferDto

class SmartOffersItemContentType(
    private val contentType: (SmartOfferDto) -> Any?,
    private val items: List<SmartOfferDto>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
