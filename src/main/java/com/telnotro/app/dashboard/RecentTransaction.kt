package com.telnotro.app.dashboard

/**
 * A transaction row for the dashboard's recent list.
 */
data class RecentTransaction(
    val id: String,
    val title: String,
    val amount: Int,
    val status: String,
    val reference: String,
    val receivedAt: String? = null,
    val providerCode: String? = null,
    val customerPhone: String? = null,
    val mpesaMessage: String? = null,
    val offerCode: String? = null,
)
