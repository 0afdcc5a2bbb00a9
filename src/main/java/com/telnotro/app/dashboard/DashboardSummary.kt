package com.telnotro.app.dashboard

/**
 * Every default gives an empty summary; dailyCommissions starts as seven zero entries.
 */
data class DashboardSummary(
    val successfulTransactions: Int = 0,
    val failedTransactions: Int = 0,
    val pendingTransactions: Int = 0,
    val tokensRemaining: Int = 0,
    val dailyActive: Boolean = false,
    val dailyExpiresAt: String? = null,
    val monthlyActive: Boolean = false,
    val monthlyExpiresAt: String? = null,
    val airtimeUsedToday: Int = 0,
    val airtimeBalance: Int = 0,
    val weeklyCommission: Int = 0,
    val commissionToday: Double = 0.0,
    val weeklyCommissionAmount: Double = 0.0,
    val dailyCommissions: List<Double> = listOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
)
