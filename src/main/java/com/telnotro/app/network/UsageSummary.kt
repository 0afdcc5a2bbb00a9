/*
 * Holds today's airtime, token and order totals plus the record list.
 */
package com.telnotro.app.network

data class UsageSummary(
    val airtimeUsedToday: Int = 0,
    val tokensUsedToday: Int = 0,
    val ordersToday: Int = 0,
    val records: List<UsageRecord> = emptyList()
)
