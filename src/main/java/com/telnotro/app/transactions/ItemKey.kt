/*
 * Turns a per-transaction key function into a key lookup by index over the given list.
 */
package com.telnotro.app.transactions

import com.telnotro.app.network.LiveTransactionDto

class ItemKey(
    private val key: (LiveTransactionDto) -> String,
    private val items: List<LiveTransactionDto>
) : (Int) -> String {
    override fun invoke(index: Int): String {
        return key(items[index])
    }
}
