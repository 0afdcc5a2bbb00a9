/*
 * Holds one dashboard load's result: summary figures, the recent-transactions list and the backend
 * rows as fetched.
 */
package com.telnotro.app.dashboard

import com.telnotro.app.network.LiveTransactionDto

data class DashboardData(
    val summary: DashboardSummary,
    val recent: List<RecentTransaction>,
    /** Raw backend rows. */
    val rows: List<LiveTransactionDto>,
)
