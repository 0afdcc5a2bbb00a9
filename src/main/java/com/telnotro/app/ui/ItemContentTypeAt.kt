/*
 * Turns an offer-based content-type function into an index-based one by reading items[index].
 */
package com.telnotro.app.ui

import com.telnotro.app.network.OfferDto

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<OfferDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
