/*
 * Animates the given pager to the stored page index; scroll is suspending, so callers must run it
 * from a coroutine.
 */
package com.telnotro.app.transactions

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
internal class PagerScrollToPage(
    private val pager: PagerState,
    private val page: Int,
) {
    suspend fun scroll() {
        pager.animateScrollToPage(page)
    }
}
