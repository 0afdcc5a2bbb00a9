package com.telnotro.app.data

import com.telnotro.app.dashboard.WeekRange
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The on-device, USSD-derived ledger. Owns day-bucketing (East-Africa tz by default), idempotent
 * dedup, buyer-memory writes, summary queries, and the successful-only archive lifecycle.
 */
class Ledger(
    private val store: LedgerStore,
    private val zone: TimeZone = TimeZone.getTimeZone("Africa/Nairobi"),
) {
    /**
     * SimpleDateFormat is not thread-safe, so each call builds a fresh formatter bound to [zone]
     * instead of sharing one.
     */
    private fun dayFmt() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = zone }

    /** Calendar-day bucket key for an instant, in [zone]. */
    fun dayOf(ms: Long): String = dayFmt().format(Date(ms))

    private fun startOfDay(ms: Long): Long {
        val cal = Calendar.getInstance(zone).apply {
            timeInMillis = ms
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    /**
     * Record one confirmed success. Commission is credited only for a non-fallback attempt;
     * fallback attempts stay non-commission-eligible. Returns false on a duplicate code
     * or a non-success.
     */
    fun recordSuccess(
        code: String, phone: String, offerName: String, category: String,
        amount: Int, commission: Double, sim: Int, status: String, atMs: Long,
        offerId: String = "", designation: String = "PRIMARY",
    ): Boolean {
        // A case-insensitive "FALLBACK" designation earns no commission. A negative commission is
        // clamped to 0.0.
        val isFallback = designation.equals("FALLBACK", true)
        val commissionAward = if (isFallback) 0.0 else commission.coerceAtLeast(0.0)
        // A blank code or a non-success is rejected before any store write, so neither a ledger
        // row nor buyer memory is created.
        if (code.isBlank() || !status.equals("SUCCESSFUL", true)) return false
        val inserted = store.insertIfAbsent(
            LedgerEntry(
                code, phone, offerName, category, amount, commissionAward,
                sim, "SUCCESSFUL", atMs, dayOf(atMs), offerId, code, designation,
                commissionEligible = !isFallback && commissionAward > 0,
            )
        )
        // Buyer memory is written only for a newly stored code, so a duplicate code never re-notes
        // the buyer. Phones with fewer than 9 digits are skipped.
        if (inserted) buyerKey(phone)?.let { store.noteBuyer(it, "", offerName, atMs) }
        return inserted
    }

    /** Normalized buyer key — the last 9 digits, or null when fewer than 9 digits. */
    fun buyerKey(phone: String?): String? =
        phone?.filter { it.isDigit() }?.takeIf { it.length >= 9 }?.takeLast(9)

    /** Device-local first-buy memory. */
    fun buyersFirstSeen(): Map<String, Long> = store.buyersFirstSeen()

    fun hasBoughtBefore(phone: String?): Boolean {
        // A phone with no usable key counts as a first buy. For example, "+254 712 345 678" keys
        // as "712345678".
        val k = buyerKey(phone) ?: return false
        return k in store.buyersFirstSeen()
    }

    /** The day's success count, revenue and eligible commission. */
    fun summaryForDay(nowMs: Long): DaySummary {
        val dayStart = startOfDay(nowMs)
        // The 36-hour window covers a day longer than 24 hours in [zone]. The exact day-string
        // filter then drops rows from the next day that fall inside the window.
        val rows = store.ledgerBetween(dayStart, dayStart + 36L * 3_600_000L)
            // Re-check exact day string (boundary safety).
            .filter { it.day == dayOf(nowMs) }
        return DaySummary(
            rows.size,
            rows.sumOf { it.amount },
            rows.sumOf { if (it.commissionEligible) it.commission else 0.0 },
        )
    }

    /** Seven-day commission series from the week start, zero-filled. */
    fun weekCommission(nowMs: Long): List<Double> {
        val weekStart = WeekRange.of(nowMs).first
        // The eight-day span fetches seven days plus slack. Each day's rows are then picked by
        // exact day string, so extra rows are ignored.
        val rows = store.ledgerBetween(weekStart, weekStart + 8L * 86_400_000L)
        return (0..6).map { i ->
            val dayCal = Calendar.getInstance(zone).apply {
                // Days are stepped by calendar day in [zone], not by 86,400,000 ms, so a shorter
                // or longer day does not shift later buckets.
                timeInMillis = weekStart; add(Calendar.DAY_OF_YEAR, i)
            }
            val dayStr = dayOf(dayCal.timeInMillis)
            rows.filter { it.day == dayStr }
                .sumOf { if (it.commissionEligible) it.commission else 0.0 }
        }
    }

    // ── Successful-only archive lifecycle ──

    /** Archive only clean USSD successes. Purge of non-success residue first. */
    fun archive(rows: List<ArchiveRow>) {
        // Purging runs even when no clean rows arrive, so stale non-success rows are removed on
        // every archive call.
        purgeNonSuccessful()
        val clean = rows
            .filter { it.code.isNotBlank() && it.status.equals("SUCCESSFUL", true) }
            .map { it.copy(status = "SUCCESSFUL") }
        if (clean.isNotEmpty()) store.upsertArchive(clean)
    }

    /** Remove archived rows that are not successful. */
    fun purgeNonSuccessful() {
        val dirty = store.archiveAll()
            .filter { !it.status.equals("SUCCESSFUL", true) }
            .map { it.code }
        if (dirty.isNotEmpty()) store.deleteArchived(dirty)
    }

    /** Archive filtered by day and query, newest first. */
    fun history(day: String?, query: String?): List<ArchiveRow> {
        // An empty or blank query matches every row. The day filter still applies.
        val q = query.orEmpty().trim().lowercase()
        return store.archiveAll()
            .filter { row ->
                (day.isNullOrBlank() || row.day == day) &&
                    (q.isEmpty() || listOf(row.phone, row.offerName, row.code, row.response, row.status)
                        .any { it.lowercase().contains(q) })
            }
            .sortedByDescending { it.atMs }
    }

    /** Full archive — source order preserved. */
    fun archivedRows(): List<ArchiveRow> = store.archiveAll()

    fun deleteArchived(codes: Collection<String>) = store.deleteArchived(codes)

    /** All ledger entries ≥ [fromMs]. */
    fun entriesSince(fromMs: Long): List<LedgerEntry> = store.ledgerBetween(fromMs, Long.MAX_VALUE)

    /** Clear the whole archive. */
    fun clearArchive() {
        val codes = store.archiveAll().map { it.code }
        store.deleteArchived(codes)
    }

    /**
     * Comparison is by calendar day in [zone], not by a 24-hour distance.
     */
    fun isToday(ms: Long, nowMs: Long): Boolean = dayOf(ms) == dayOf(nowMs)
}
