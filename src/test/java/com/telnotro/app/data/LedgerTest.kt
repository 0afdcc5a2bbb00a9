/*
 * Exercises Ledger over SqliteLedgerStore under Robolectric. Sales go in through recordSuccess and
 * are read back three ways: as a day summary, as a seven-day commission list and as a per-phone
 * purchase check. Day boundaries follow East Africa Time, UTC+3, so a UTC time late in the evening
 * falls on the next local day.
 */
package com.telnotro.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant

/** The on-device ledger over its SQLite store; days are counted in East Africa Time. */
@RunWith(RobolectricTestRunner::class)
class LedgerTest {
    private val ledger = Ledger(SqliteLedgerStore(RuntimeEnvironment.getApplication()))
    private fun at(iso: String) = Instant.parse(iso).toEpochMilli()
    /**
     * 09:00 UTC is noon in East Africa Time, well inside the local day.
     */
    private val wednesdayNoon = at("2026-06-24T09:00:00Z")

    /**
     * Fixes the phone, offer name and category, so each sale varies only in code, time, amount,
     * commission, designation and status; the Boolean result tells whether a new row was stored.
     */
    private fun sale(code: String, atMs: Long, amount: Int, commission: Double, designation: String = "PRIMARY", status: String = "SUCCESSFUL") =
        ledger.recordSuccess(code, "0712345678", "1GB Daily", "Data", amount, commission, 1, status, atMs, designation = designation)

    @Test
    fun daySummaryAndWeekCommission() {
        assertTrue(sale("L1", wednesdayNoon, 50, 5.0))
        assertTrue(sale("L2", wednesdayNoon + 3_600_000, 20, 2.0, designation = "FALLBACK"))
        // A code already recorded is refused, so L1 counts once.
        assertFalse(sale("L1", wednesdayNoon, 50, 5.0))
        // A status other than successful is not recorded.
        assertFalse(sale("L3", wednesdayNoon, 50, 5.0, status = "FAILED"))
        sale("L4", at("2026-06-23T09:00:00Z"), 30, 3.0)
        sale("L5", at("2026-06-24T21:30:00Z"), 10, 1.0) // 00:30 on Thursday in Nairobi
        sale("L6", at("2026-06-20T09:00:00Z"), 10, 9.0) // the Saturday before

        // Only L1 and L2 fall on the local Wednesday, giving a count of 2 and an amount of 50 + 20
        // = 70; the commission is 5.0 alone because L2's FALLBACK commission is left out.
        assertEquals(DaySummary(2, 70, 5.0), ledger.summaryForDay(wednesdayNoon))
        // Indexes run Sunday to Saturday: Tuesday's L4 gives 3.0, Wednesday gives 5.0 without L2's
        // fallback 2.0, and Thursday gives L5's 1.0; L6 falls in the week before and is absent.
        assertEquals(listOf(0.0, 0.0, 3.0, 5.0, 1.0, 0.0, 0.0), ledger.weekCommission(wednesdayNoon))
        // The international form with spaces matches the stored local form of the same number.
        assertTrue(ledger.hasBoughtBefore("+254 712 345 678"))
        assertFalse(ledger.hasBoughtBefore("0799000111"))
    }

    @Test
    fun archiveKeepsOnlySuccesses() {
        ledger.archive(listOf(
            ArchiveRow("A1", "2026-06-24", 2_000, "0712345678", "1GB Daily", 50, "successful", "Bought"),
            ArchiveRow("A2", "2026-06-24", 2_500, "0712345678", "1GB Daily", 50, "FAILED", "Busy"),
            ArchiveRow("", "2026-06-24", 2_600, "0712345678", "1GB Daily", 50, "SUCCESSFUL", "No code"),
        ))
        ledger.archive(listOf(ArchiveRow("A3", "2026-06-25", 3_000, "0722000222", "100 SMS", 10, "SUCCESSFUL", "Bought")))
        // Only A1 and A3 are kept, because A2 failed and the third row has an empty code; history
        // lists the newest first.
        assertEquals(listOf("A3", "A1"), ledger.history(null, null).map { it.code })
        // The lower-case status is stored in upper case.
        assertEquals("SUCCESSFUL", ledger.archivedRows().first { it.code == "A1" }.status)
        // Filters by day and by a case-insensitive match on the offer name.
        assertEquals(listOf("A1"), ledger.history("2026-06-24", "1gb").map { it.code })
        ledger.clearArchive()
        assertTrue(ledger.archivedRows().isEmpty())
    }
}
