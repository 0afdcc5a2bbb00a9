package com.telnotro.app.dashboard

import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.network.OfferDto
import com.telnotro.app.sms.parseIsoDate
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Derives the week's per-day commission from the live feed: it sums the
 * commission of each day's successful transactions.
 *
 * THE PER-TOKEN RULE:
 *   - A transaction whose `final_offer_name` is set but DIFFERS from its
 *     offer's name contributes 0.
 *   - Otherwise the commission is the offer's `commission`, matched
 *     by `offer_code` (fallback `offer_name`).
 *
 * DEDUP:
 *   - Each `id` counts once, and each non-blank provider transaction code
 *     counts once.
 */
object WeeklyCommission {

    data class Result(val total: Double, val daily: List<Double>)

    /**
     * The commission a single transaction earned — 0 when its final offer
     * name differs from the expected offer name, else the offer's commission
     * (matched by code, falling back to name; 0 if unknown).
     */
    fun commissionFor(row: LiveTransactionDto, offers: List<OfferDto>): Double {
        val code = row.offerCode?.takeIf { it.isNotBlank() }
        /**
         * Either the offer code or the USSD pattern may equal the row's code, and the first match
         * in list order wins.
         */
        val byCode = code?.let { c -> offers.firstOrNull { it.code == c || it.ussdPattern == c } }
        val name = row.offerName?.takeIf { it.isNotBlank() }
        val byName = if (byCode == null && name != null) {
            // The name fallback runs only when no code match exists; it ignores case and
            // surrounding whitespace.
            offers.firstOrNull { it.name.trim().equals(name.trim(), ignoreCase = true) }
        } else null
        val offer = byCode ?: byName

        val finalName = row.finalOfferName?.takeIf { it.isNotBlank() }
        if (finalName != null) {
            // The expected name is the matched offer's name, else the row's own offer name; with
            // neither, a final name cannot zero the row.
            val expected = offer?.name ?: row.offerName
            if (!expected.isNullOrBlank() && !finalName.trim().equals(expected.trim(), ignoreCase = true)) return 0.0
        }
        /**
         * An unmatched offer earns 0.0, and a negative commission is raised to 0.0.
         */
        return (offer?.commission ?: 0.0).coerceAtLeast(0.0)
    }

    /**
     * Sums per-day commission from [rows] for the [weekStart, weekEnd) span,
     * using [offers] as the commission source of truth.
     */
    fun compute(
        rows: List<LiveTransactionDto>,
        offers: List<OfferDto>,
        weekStart: Date,
        weekEnd: Date,
    ): Result {
        val daily = DoubleArray(7)
        val seen = HashSet<String>()

        for (row in rows) {
            // Only "SUCCESSFUL" (any case) counts; every other status is skipped before
            // deduplication.
            if (!row.status.equals("SUCCESSFUL", ignoreCase = true)) continue

            // Count each id once, and each non-blank provider code once.
            if (!seen.add(row.id)) continue
            // The "code:" prefix keeps provider codes from colliding with ids in the shared set.
            if (row.providerCode.isNotBlank() && !seen.add("code:${row.providerCode}")) continue

            // Date bucket (parsed for the day-of-week mapping AND to bound the week).
            val received = parseIsoDate(row.receivedAt) ?: continue
            // Dedup runs before this date check, so an id's first row claims it even when that row
            // falls outside the week; the range is half-open.
            if (received.time !in weekStart.time until weekEnd.time) continue
            // Buckets use Nairobi days, matching [WeekRange], so a row just after local midnight
            // lands on the new day.
            val cal = Calendar.getInstance(TimeZone.getTimeZone("Africa/Nairobi")).apply { time = received }
            val dowIndex = cal.get(Calendar.DAY_OF_WEEK) - 1 // Sun=0 … Sat=6
            if (dowIndex !in 0..6) continue

            daily[dowIndex] += commissionFor(row, offers)
        }
        // The total is always the sum of the seven daily buckets.
        return Result(total = daily.sum(), daily = daily.toList())
    }
}
