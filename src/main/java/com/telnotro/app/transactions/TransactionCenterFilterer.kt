package com.telnotro.app.transactions

import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.network.arrivalMillis
import com.telnotro.app.sms.parseIsoDate

/** The transaction-center filter + date-range rules. Kept PURE (no Compose / Context /
 * ViewModel) so it is directly JVM-testable. */
object TransactionCenterFilterer {
    /** Narrow [rows] to [range] (when given), then apply the status [filter]. */
    fun apply(
        rows: List<LiveTransactionDto>,
        filter: TransactionCenterFilter,
        range: TransactionDateRange?,
        nowMs: Long = System.currentTimeMillis(),
    ): List<LiveTransactionDto> = apply(inRange(rows, range, nowMs), filter)

    /** Keep only the rows whose [LiveTransactionDto.receivedAt] falls inside [range]'s
     * half-open `[from, toExclusive)` window. A row with an unparseable/absent
     * timestamp is treated as arriving at [nowMs]. */
    fun inRange(
        rows: List<LiveTransactionDto>,
        range: TransactionDateRange?,
        nowMs: Long,
    ): List<LiveTransactionDto> {
        // A null range skips date narrowing and returns the same list unchanged.
        if (range == null) return rows
        val (from, toExclusive) = range.window(nowMs)
        return rows.filter {
            // A row with no parseable time counts as arriving now, so it survives only when the
            // window contains nowMs.
            val at = parseIsoDate(it.receivedAt)?.time ?: nowMs
            // Because the window is half-open, a row stamped exactly at toExclusive is excluded
            // and belongs to the next window.
            at >= from && at < toExclusive
        }
    }

    /** Newest-first ordering by arrival time; rows without one sort last. */
    fun newestFirst(rows: List<LiveTransactionDto>): List<LiveTransactionDto> =
        rows.sortedByDescending { arrivalMillis(it) ?: Long.MIN_VALUE }

    /** Sort [rows] newest-first, then apply a status [filter] (case-insensitive on the
     * server enum): Live excludes SCHEDULED and caps at 50 NEWEST; All excludes
     * SCHEDULED and keeps every row; Pending matches PENDING or EXECUTING; the
     * remaining filters match their exact status. */
    fun apply(rows: List<LiveTransactionDto>, filter: TransactionCenterFilter): List<LiveTransactionDto> {
        // Sorting must come before filtering so that Live's take(50) keeps the 50 newest rows
        // rather than the first 50 in input order.
        val sorted = newestFirst(rows)
        return when (filter) {
            // Scheduled rows are dropped before the cap, so they never use up any of the 50 slots.
            TransactionCenterFilter.LIVE -> sorted
                .filter { !it.status.equals("SCHEDULED", ignoreCase = true) }
                .take(50)
            TransactionCenterFilter.ALL -> sorted
                .filter { !it.status.equals("SCHEDULED", ignoreCase = true) }
            TransactionCenterFilter.SUCCESSFUL ->
                sorted.filter { it.status.equals("SUCCESSFUL", ignoreCase = true) }
            TransactionCenterFilter.FAILED ->
                sorted.filter { it.status.equals("FAILED", ignoreCase = true) }
            TransactionCenterFilter.PENDING -> sorted.filter {
                it.status.equals("PENDING", ignoreCase = true) ||
                    it.status.equals("EXECUTING", ignoreCase = true)
            }
            TransactionCenterFilter.AWAITING_COMMISSION ->
                sorted.filter { it.status.equals("AWAITING_COMMISSION", ignoreCase = true) }
            TransactionCenterFilter.UNMATCHED ->
                sorted.filter { it.status.equals("UNMATCHED", ignoreCase = true) }
            TransactionCenterFilter.SCHEDULED ->
                sorted.filter { it.status.equals("SCHEDULED", ignoreCase = true) }
        }
    }
}
