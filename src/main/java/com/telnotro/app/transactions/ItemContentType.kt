/*
 * Adapts a per-transaction content-type function into a lookup by index over a fixed list.
 */
package com.telnotro.app.transactions

import com.telnotro.app.network.LiveTransactionDto

class ItemContentType(
    private val contentType: (LiveTransactionDto) -> Any?,
    private val items: List<LiveTransactionDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
