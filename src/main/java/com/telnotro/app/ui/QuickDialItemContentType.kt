package com.telnotro.app.ui

import com.telnotro.app.network.OfferDto

/**
 * A content-type block from [LazyGridScope.items] converted to an `(Int) -> Any?` by
 * capturing [contentType] and [items].
 */
internal class QuickDialItemContentType(
    private val contentType: (OfferDto) -> Any?,
    private val items: List<OfferDto>,
) : (Int) -> Any? {
    /**
     * A null from contentType is returned unchanged; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
