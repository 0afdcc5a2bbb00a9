/*
 * Holds one order's offer, amount, token use and creation time.
 */
package com.telnotro.app.network

data class UsageRecord(
    val orderId: String,
    val offerName: String,
    val amount: Int,
    val tokensUsed: Int,
    val tokenSource: String,
    val createdAt: String
)
