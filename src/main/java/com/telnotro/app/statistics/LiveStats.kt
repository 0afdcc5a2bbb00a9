/*
 * Groups sales, outcomes, a timestamp and an optional usage summary into one value.
 */
package com.telnotro.app.statistics

import com.telnotro.app.network.UsageSummary

data class LiveStats(
    val sales: List<StatsCalc.Sale>,
    val outcomes: List<StatsCalc.Outcome>,
    val now: Long,
    val usage: UsageSummary?
)
