package com.telnotro.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.telnotro.app.network.OfferDto

/**
 * A span block from [LazyGridScope.items] converted to an
 * `(LazyGridItemSpanScope, Int) -> GridItemSpan` by capturing [span] and [items].
 */
internal class QuickDialItemSpan(
    private val span: LazyGridItemSpanScope.(OfferDto) -> GridItemSpan,
    private val items: List<OfferDto>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope becomes the receiver of span, so span can read grid values such as maxLineSpan for
     * this item.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
