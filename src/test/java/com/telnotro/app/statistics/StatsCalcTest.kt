/*
 * Checks StatsCalc's figures on fixed live and archived rows at a fixed Wednesday instant: week
 * totals, outcome rates, top bundles, category counts, daily buckets and new-client counts.
 * stats() merges the archive into the live rows, then derives sales and outcomes from the merged
 * list, and every assertion reads those.
 */
package com.telnotro.app.statistics

import com.telnotro.app.data.ArchiveRow
import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.network.OfferDto
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

/** Statistics figures from given rows; weeks run Sunday to Saturday in East Africa Time. */
@RunWith(RobolectricTestRunner::class)
class StatsCalcTest {
    private val offers = listOf(
        OfferDto("o1", "*188*1#", "1GB Daily", 50, "Data", commission = 5.0),
        OfferDto("o2", "*188*2#", "45 Minutes", 22, "Minutes", commission = 2.0),
    )
    /**
     * 09:00 UTC is noon at UTC+3, so the week window runs from the Sunday before to the Saturday
     * after.
     */
    private val now = Instant.parse("2026-06-24T09:00:00Z").toEpochMilli() // Wednesday noon

    private fun row(id: String, code: String, status: String, amount: Int, offer: String?, at: String, phone: String) =
        LiveTransactionDto(id, code, "MPESA", amount, status, null, phone, offer, receivedAt = at)

    private fun stats(): LiveStats {
        // t1 and t2 are one client whose number is written two ways, t3 failed and t4 is pending.
        // The archive repeats t1's code C1 and adds C5 on the Saturday of the week before.
        val live = listOf(
            row("t1", "C1", "SUCCESSFUL", 50, "1GB Daily", "2026-06-24T06:00:00Z", "0712345678"),
            row("t2", "C2", "SUCCESSFUL", 22, "45 Minutes", "2026-06-23T06:00:00Z", "+254712345678"),
            row("t3", "C3", "FAILED", 50, "1GB Daily", "2026-06-24T07:00:00Z", "0799000111"),
            row("t4", "C4", "PENDING", 50, "1GB Daily", "2026-06-24T07:30:00Z", "0799000111"),
        )
        val archive = StatsCalc.fromArchive(listOf(
            ArchiveRow("C1", "2026-06-24", Instant.parse("2026-06-24T06:00:00Z").toEpochMilli(), "0712345678", "1GB Daily", 50, "SUCCESSFUL", "ok"),
            ArchiveRow("C5", "2026-06-20", Instant.parse("2026-06-20T06:00:00Z").toEpochMilli(), "0722000222", "100 SMS", 10, "SUCCESSFUL", "ok"),
        ))
        val rows = StatsCalc.withArchive(live, archive)
        return LiveStats(StatsCalc.sales(rows, offers), StatsCalc.outcomes(rows), now, null)
    }

    @Test
    fun weekFiguresFromRows() {
        val s = stats()
        val (from, to) = StatsCalc.window(ChartFilter.WEEKLY, s.now)
        val first = StatsCalc.firstSeen(s.sales)
        fun value(c: StatCategory) = StatsCalc.value(c, s.sales, first, from, to)
        // The week's sales are t1 and t2. That gives 2 sales, commission 5 + 2 = 7 and amount 50 +
        // 22 = 72. C5 falls in the week before, and C1 counts once with t1. The single client
        // first bought on Tuesday, so there is one new user.
        assertEquals(listOf(2.0, 7.0, 72.0, 1.0), listOf(StatCategory.TOTAL_SALES, StatCategory.COMMISSION, StatCategory.AIRTIME_USED, StatCategory.NEW_USERS).map(::value))
        // Outcomes in the week are two successful and one failed, 3 in all, giving 200/3 and 100/3
        // percent; the pending t4 is not counted.
        assertEquals(StatsCalc.SalesStats(2, 1, 3, 200.0 / 3, 100.0 / 3), StatsCalc.salesStats(s.outcomes, from, to))
        assertEquals(listOf("1GB Daily" to 1, "45 Minutes" to 1), StatsCalc.topBundles(s.sales, from, to))
        assertEquals(
            listOf("Data" to 1, "Minutes" to 1, "SMS" to 0),
            StatsCalc.categoryBreakdown(s.sales, from, to).map { it.category to it.sold },
        )
    }

    @Test
    fun dayBucketsAndNewClients() {
        val s = stats()
        val days = StatsCalc.buckets(ChartFilter.DAILY, s.now)
        assertEquals(listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"), days.map { it.label })
        // Tuesday holds t2 and Wednesday holds t1, one each, so the archived C1 is not counted
        // again.
        assertEquals(listOf(0, 0, 1, 1, 0, 0, 0), days.map { b -> StatsCalc.inWindow(s.sales, b.from, b.to).size })
        // The client of C5 first bought last Saturday; the one of t1/t2 first bought on Tuesday.
        val first = StatsCalc.firstSeen(s.sales)
        // Tuesday to Thursday includes the client's first purchase, so there is one new user;
        // Wednesday to Thursday does not, so there are none.
        assertEquals(1.0, StatsCalc.value(StatCategory.NEW_USERS, s.sales, first, days[2].from, days[4].to), 0.0)
        assertEquals(0.0, StatsCalc.value(StatCategory.NEW_USERS, s.sales, first, days[3].from, days[4].to), 0.0)
    }
}
