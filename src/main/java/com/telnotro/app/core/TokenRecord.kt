/*
 * Immutable record of a generated token, its value, redemption flag and optional expiry.
 */
package com.telnotro.app.core

data class TokenRecord(
    val token: String,
    val value: Int,
    val used: Boolean = false,
    val expiresAt: Long? = null,
)
