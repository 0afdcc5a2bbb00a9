/*
 * Value with a match flag, nullable plan, purchase id and status, and a duplicate flag.
 */
package com.telnotro.app.network

data class TokenPaymentRoute(
    val matched: Boolean,
    val plan: String?,
    val purchaseId: String?,
    val status: String?,
    val duplicate: Boolean,
)
