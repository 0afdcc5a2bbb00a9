package com.telnotro.app.dashboard

import com.telnotro.app.data.DaySummary

/**
 * Pure merge of the SERVER summary with the LOCAL ledger's "today".
 *
 *   1. "Transactions Done" uses `max(server.successfulTransactions,
 *      local.todayCount)`.
 *
 *   2. "Today's Airtime" and "Today's Commission" take the local ledger's
 *      figures.
 *
 *   3. The daily commissions take, per slot, the higher of the server's and
 *      the local value; the weekly total is their sum.
 */
object LedgerOverlay {

    /**
     * @param s                The server's [DashboardSummary], untouched.
     * @param serverReachable  Whether the server answered; not used by the merge.
     * @param today            The local-day rollup.
     * @param week             The local ledger's 7-day commission series,
     *                         used as a per-slot floor.
     */
    fun apply(
        s: DashboardSummary,
        serverReachable: Boolean,
        today: DaySummary,
        week: List<Double>,
    ): DashboardSummary {
        // The local count can raise the server's done count but never lower it.
        val newSuccessful = maxOf(s.successfulTransactions, today.count)
        // Per slot, keep the higher of the server's and the local daily commission.
        val mergedDaily: List<Double> = (0 until 7).map { i ->
            val server = s.dailyCommissions.getOrElse(i) { 0.0 }
            // Missing slots on either side count as 0.0, so the result always has exactly 7
            // entries.
            val local = week.getOrElse(i) { 0.0 }
            maxOf(server, local)
        }
        // For example, server [10, 0, …] and local [4, 6, …] merge to [10, 6, …] with a sum of 16.
        val mergedWeek = mergedDaily.sum()
        return s.copy(
            successfulTransactions = newSuccessful,
            airtimeUsedToday = today.airtime,
            weeklyCommission = mergedWeek.toInt(),
            commissionToday = today.commission,
            weeklyCommissionAmount = mergedWeek,
            dailyCommissions = mergedDaily,
        )
    }
}
