package com.telnotro.app.data

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Single source of truth for "is the subscription live?" and "how long left".
 *
 * Expiry timestamps are ISO strings parsed as UTC and compared against the
 * given current time in epoch millis.
 */
object SubscriptionExpiry {

    /** Epoch millis for an ISO string at UTC; null if unparsable/blank. */
    fun millis(iso: String?): Long? = runCatching {
        if (iso.isNullOrBlank()) return@runCatching null
        // First 19 chars are the wall-clock "YYYY-MM-DDTHH:mm:ss" in UTC.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // Only the first 19 chars are parsed, so fractional seconds and any zone suffix such as
        // "+03:00" are ignored and the wall clock is read as UTC. A shorter string fails to parse
        // and gives null.
        fmt.parse(iso.take(19))?.time
    }.getOrNull()

    /**
     * Expiry of whichever package is flagged active and still valid by real
     * time, or null if none; returns that package's own timestamp.
     */
    fun active(
        dailyActive: Boolean,
        dailyExpiresAt: String?,
        monthlyActive: Boolean,
        monthlyExpiresAt: String?,
        nowMs: Long,
    ): String? {
        // An unparsable expiry counts as 0 and is filtered out as past. On equal expiries
        // maxByOrNull keeps the first, so daily wins.
        val valid = listOf(
            dailyActive to dailyExpiresAt,
            monthlyActive to monthlyExpiresAt,
        )
            .filter { (active, iso) -> active && (millis(iso) ?: 0L) > nowMs }
            .maxByOrNull { millis(it.second) ?: 0L } // if both, the one lasting longer
        return valid?.second
    }

    /** "1 day 3 hrs 45 mins remaining", or "0 remaining" once expired. */
    fun remaining(expiresAt: String?, nowMs: Long): String {
        val exp = millis(expiresAt) ?: return "0 remaining"
        val diff = exp - nowMs
        if (diff <= 0) return "0 remaining"

        val days = diff / 86_400_000L
        // Example: diff 99,900,000 ms gives 1 day, 27 % 24 = 3 hrs, 1,665 % 60 = 45 mins.
        val hrs = (diff / 3_600_000L) % 24
        val mins = (diff / 60_000L) % 60

        fun unit(n: Long, one: String, many: String) = if (n == 1L) "1 $one" else "$n $many"
        val parts = buildList {
            if (days > 0) add(unit(days, "day", "days"))
            // Hours appear whenever days do, even "0 hrs". Minutes always appear, so under a
            // minute reads "0 mins remaining".
            if (days > 0 || hrs > 0) add(unit(hrs, "hr", "hrs"))
            add(unit(mins, "min", "mins"))
        }
        return parts.joinToString(" ") + " remaining"
    }

    /**
     * Short countdown for a live chip — "3d 14h" when days remain, "5h 47m"
     * under a day, plain "42m" (never "0m"). null once expired/unparsable, so
     * callers can show a fallback instead of a dead "0m".
     */
    fun compact(expiresAt: String?, nowMs: Long): String? {
        val exp = millis(expiresAt) ?: return null
        val diff = exp - nowMs
        if (diff <= 0) return null

        val days = diff / 86_400_000L
        val hrs = (diff / 3_600_000L) % 24
        val mins = (diff / 60_000L) % 60

        // Leftover seconds are truncated, so anything under a minute shows as "1m".
        return when {
            days > 0 -> "${days}d ${hrs}h"
            hrs > 0 -> "${hrs}h ${mins}m"
            else -> "${mins.coerceAtLeast(1)}m"
        }
    }
}
