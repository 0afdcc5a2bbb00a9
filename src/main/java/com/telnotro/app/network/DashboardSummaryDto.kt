/*
 * Carries dashboard counts, balances, commission and daily and monthly status, with expiry strings
 * null when the backend sends none.
 */
package com.telnotro.app.network

data class DashboardSummaryDto(
    val successfulTransactions: Int,
    val failedTransactions: Int,
    val pendingTransactions: Int,
    val tokensRemaining: Int,
    val dailyActive: Boolean,
    val dailyExpiresAt: String?,
    val monthlyActive: Boolean,
    val monthlyExpiresAt: String?,
    val airtimeUsedToday: Int,
    val airtimeBalance: Int,
    val weeklyCommission: Int,
)
