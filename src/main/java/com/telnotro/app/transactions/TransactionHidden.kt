package com.telnotro.app.transactions

import com.telnotro.app.network.LiveTransactionDto
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide set of transaction IDs and provider codes that are hidden
 * from transaction lists.
 */
object TransactionHidden {
    /**
     * Ids and codes share one set, so a value hides any row whose id or code equals it.
     */
    private val keys = ConcurrentHashMap.newKeySet<String>()

    fun add(ids: Collection<String>, codes: Collection<String>) {
        keys.addAll(ids.filter { it.isNotBlank() })
        keys.addAll(codes.filter { it.isNotBlank() })
    }

    fun hiddenKeys(): Set<String> = keys.toSet()

    /** Drop rows whose id or provider code is in the hidden set. */
    fun apply(rows: List<LiveTransactionDto>): List<LiveTransactionDto> {
        // Returns the same list instance when nothing is hidden.
        if (keys.isEmpty()) return rows
        return rows.filter { row ->
            row.id !in keys && row.providerCode !in keys
        }
    }
}
