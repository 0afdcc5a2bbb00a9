package com.telnotro.app.transactions

import java.util.Calendar
import java.util.TimeZone

/**
 * Date-range model for the Transaction Center filter: given a reference "now" it maps a
 * named range to the [start, end) millisecond window the rows are filtered on. Windows are
 * computed in Africa/Nairobi calendar time.
 */
enum class TransactionDateRange(val label: String) {
    TODAY("Today"),
    YESTERDAY("Yesterday"),
    LAST_7_DAYS("Last 7 Days"),
    LAST_30_DAYS("Last 30 Days");

    /**
     * The [startMs, endMs) window for this range given [nowMs]. `endMs` is the open upper bound
     * (`Long.MAX_VALUE` for ranges that run to "now"); filter as `ms in startMs until endMs`.
     */
    fun window(nowMs: Long): Pair<Long, Long> {
        // The windows follow Nairobi midnight, whatever the device time zone is.
        val tz = TimeZone.getTimeZone("Africa/Nairobi")
        fun startOfDay(daysAgo: Int): Long {
            val c = Calendar.getInstance(tz).apply { timeInMillis = nowMs }
            // Days are subtracted before the time is zeroed. Example: startOfDay(6) at 15:00 on a
            // Wednesday gives 00:00 on the Thursday before.
            c.add(Calendar.DAY_OF_YEAR, -daysAgo)
            c.set(Calendar.HOUR_OF_DAY, 0)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }
        // Open ranges end at Long.MAX_VALUE, so rows stamped after nowMs still fall inside them.
        return when (this) {
            // Today: midnight today → ∞ (open-ended; "today so far").
            TODAY -> startOfDay(0) to Long.MAX_VALUE
            // Yesterday: midnight yesterday → midnight today (exactly one calendar day).
            YESTERDAY -> startOfDay(1) to startOfDay(0)
            // Last 7 days: the last 7 calendar days inclusive of today (today + 6 prior days).
            LAST_7_DAYS -> startOfDay(6) to Long.MAX_VALUE
            // Last 30 days: the last 30 calendar days inclusive of today.
            LAST_30_DAYS -> startOfDay(29) to Long.MAX_VALUE
        }
    }
}
