package com.telnotro.app.dashboard

import com.telnotro.app.data.LedgerEntry
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Airtime disbursed today, computed over the local delivery ledger for the current
 * EAT day.
 *
 *  - completed = SUCCESSFUL or AWAITING_COMMISSION;
 *  - price = the final offer's price when one is recorded, otherwise the amount;
 *  - dedupe by transaction code so the same deposit counts once;
 *  - reset at 00:00 East Africa Time (Africa/Nairobi).
 */
object AirtimeToday {

    /**
     * Day keys and the midnight rollover use this zone, not the device's.
     */
    val EAT: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")

    /** Calendar day (yyyy-MM-dd) of an epoch-millis instant, in East Africa Time. */
    fun dayOf(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = EAT }.format(Date(ms))

    /**
     * The match is case-insensitive. A null status is never completed.
     */
    fun isCompleted(status: String?): Boolean =
        status.equals("SUCCESSFUL", ignoreCase = true) ||
            status.equals("AWAITING_COMMISSION", ignoreCase = true)

    /**
     * Effective price of a completed transaction: the final offer price when it is
     * positive, otherwise the transaction amount.
     */
    fun priceOf(amount: Int, finalOfferPrice: Int?): Int =
        if (finalOfferPrice != null && finalOfferPrice > 0) finalOfferPrice else amount

    /**
     * Total airtime disbursed today: completed, deduped by transaction code, recorded
     * on the current EAT day.
     */
    fun total(ledger: List<LedgerEntry>, nowMs: Long): Int {
        val today = dayOf(nowMs)
        val seen = HashSet<String>()
        var sum = 0
        for (row in ledger) {
            // Blank codes are skipped rather than deduped together under one empty key.
            if (row.code.isBlank()) continue
            if (!isCompleted(row.status)) continue
            if (dayOf(row.atMs) != today) continue
            // add returns false for a code already seen, so a repeated code counts once and the
            // first row's amount wins.
            if (seen.add(row.code)) sum += row.amount
        }
        return sum
    }

    /** "KSh 1,240.00". */
    fun format(amount: Int): String =
        String.format(Locale.US, "KSh %,.2f", amount.toDouble())

    /** Milliseconds from now until just past the next 00:00 East Africa Time. */
    fun millisToNextMidnight(nowMs: Long): Long {
        val c = Calendar.getInstance(EAT).apply {
            timeInMillis = nowMs
            // Adding a day and then zeroing the time gives the next midnight even at exactly
            // 00:00. For example, 23:59:00 EAT gives 61,000 ms.
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 1) // 1s past midnight
            set(Calendar.MILLISECOND, 0)
        }
        // Always positive and at most 86,401,000 ms, since EAT has no daylight saving.
        return (c.timeInMillis - nowMs)
    }
}
