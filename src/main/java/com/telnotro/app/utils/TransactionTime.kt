package com.telnotro.app.utils

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset

object TransactionTime {

    val NAIROBI: ZoneId = ZoneId.of("Africa/Nairobi")
    const val UNKNOWN = "Time unavailable"

    /**
     * Last-resort recovery: fish a `d/M/yyyy h:mm AM/PM` stamp out of the SMS body and read it
     * as East-Africa Time (EAT, UTC+3), interpreting the AM/PM itself. Returns null if no valid
     * stamp is present.
     */
    fun fromSmsBody(body: String?): Long? {
        val match = smsTime.find(body.orEmpty()) ?: return null
        val (day, mon, rawYear, rawHour, min, ap) = match.destructured
        return runCatching {
            var year = rawYear.toInt()
            // Two-digit years are taken as 20xx: "26" -> 2026.
            if (year < 100) year += 2000
            var hour24 = rawHour.toInt()
            val marker = ap.uppercase()
            if (marker.isNotEmpty()) {
                // With AM/PM, hour 0 or 13+ gives null instead of being read as 24-hour.
                if (hour24 !in 1..12) return null
                // 3 PM -> 15, 12 AM -> 0, 12 PM stays 12.
                if (marker == "PM" && hour24 < 12) hour24 += 12
                if (marker == "AM" && hour24 == 12) hour24 = 0
            }
            // An out-of-range day, month, minute or 24-hour value throws here, and runCatching
            // turns it into null.
            LocalDateTime.of(year, mon.toInt(), day.toInt(), hour24, min.toInt())
                .atZone(NAIROBI)
                .toInstant()
                .toEpochMilli()
        }.getOrNull()
    }

    /** ISO 8601 UTC string for an instant, truncated to whole seconds, e.g. `2026-06-25T12:56:00Z`. */
    fun toIsoUtc(epochMillis: Long): String =
        Instant.ofEpochSecond(epochMillis / 1000).toString()

    // SMS body "25/6/2026 3:56 PM" — captured verbatim as the local moment it names.
    private val smsTime =
        Regex("""(?i)\b(\d{1,2})/(\d{1,2})/(\d{2,4})\s+(?:at\s+)?(\d{1,2}):(\d{2})(?::\d{2})?\s*(AM|PM)?""")

    /**
     * Parse a timestamp string into epoch millis.
     *  - ISO with offset / `Z` / fraction  -> honored exactly.
     *  - naive `yyyy-MM-dd HH:mm`          -> read as UTC.
     *  - anything else                     -> an SMS-body stamp read as EAT, else null.
     */
    fun parse(raw: String?): Long? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        // Each attempt returns from parse on success; a failure is swallowed and the next format
        // is tried.
        runCatching { return OffsetDateTime.parse(s).toInstant().toEpochMilli() }           // "…+03:00"
        runCatching { return Instant.parse(s).toEpochMilli() }                              // "…Z" + fraction
        // "2026-06-25 12:56" becomes "2026-06-25T12:56", read as UTC, not EAT.
        val space = s.replace(' ', 'T')                                                      // "yyyy-MM-dd HH:mm"
        runCatching { return LocalDateTime.parse(space).toInstant(ZoneOffset.UTC).toEpochMilli() }
        runCatching {
            // Keeps the first 16 chars, yyyy-MM-ddTHH:mm, dropping trailing text the full parse
            // rejected.
            if (space.length >= 16 && space[4] == '-') {
                return LocalDateTime.parse(space.take(16)).toInstant(ZoneOffset.UTC).toEpochMilli()
            }
        }
        // Last resort: recover the instant from the SMS-body stamp, read as EAT.
        fromSmsBody(s)?.let { return it }
        return null
    }

    fun relative(thenMillis: Long?, nowMillis: Long): String {
        if (thenMillis == null) return UNKNOWN
        val diff = nowMillis - thenMillis
        // A timestamp in the future also shows "Just now".
        if (diff < 60_000L) return "Just now"
        val mins = diff / 60_000L
        val hours = mins / 60
        val days = hours / 24
        return when {
            mins < 60L -> if (mins == 1L) "1 min ago" else "$mins mins ago"
            hours < 24L -> if (hours == 1L) "1 hr ago" else "$hours hrs ago"
            days < 7L -> if (days == 1L) "1 day ago" else "$days days ago"
            // Weeks and months are floored: 13 days -> "1w ago", 45 days -> "1mo ago".
            days < 30L -> "${days / 7}w ago"
            else -> "${days / 30}mo ago"
        }
    }

    /**
     * Blank or unparseable input gives UNKNOWN.
     */
    fun relative(raw: String?, nowMillis: Long = System.currentTimeMillis()): String =
        relative(parse(raw), nowMillis)
}
