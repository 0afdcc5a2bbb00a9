/*
 * Issues random prefixed tokens held in memory and lets each one be redeemed once. Redeeming
 * stores a copy with the used flag set.
 */
package com.telnotro.app.core

import java.util.UUID

class TokenService {
    private val records = mutableMapOf<String, TokenRecord>()

    fun generate(value: Int, expiresAt: Long? = null): TokenRecord {
        // Keeps 12 uppercase hex digits of a random UUID after the prefix.
        val token = "EB-" + UUID.randomUUID().toString().replace("-", "").take(12).uppercase()
        val record = TokenRecord(token, value, expiresAt = expiresAt)
        records[token] = record
        return record
    }

    fun redeem(code: String): Boolean {
        val existing = records[code] ?: return false
        if (existing.used) return false
        records[code] = existing.copy(used = true)
        return true
    }

    fun find(code: String): TokenRecord? = records[code]
}
