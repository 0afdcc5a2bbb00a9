package com.telnotro.app.offline

import com.telnotro.app.model.ScheduledRenewal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Local, offline scheduling logic for chain renewals.
 *
 * Date-times are exact `yyyy-MM-dd HH:mm` values in Africa/Nairobi time.
 */
object RenewalSchedule {

    private const val ZONE = "Africa/Nairobi"
    /** How long past its time a renewal may be before it counts as missed. */
    const val GRACE_MILLIS = 12 * 60 * 60 * 1000L   // 12h
    const val DAY = 24 * 60 * 60 * 1000L

    /**
     * A new formatter per call, since SimpleDateFormat isn't thread-safe.
     */
    private fun fmt(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
            // Non-lenient parsing rejects out-of-range fields such as minute 75 instead of rolling
            // them over.
            timeZone = TimeZone.getTimeZone(ZONE); isLenient = false
        }

    fun parse(text: String): Long? =
        runCatching { fmt().parse(text.trim())?.time }.getOrNull()

    fun format(millis: Long): String = fmt().format(Date(millis))

    /** A 24h `HH:mm` string for [text] if it contains a clock time, else null. */
    fun timeOf(text: String): String? {
        // Only the first match counts; "7:05 pm" gives 19:05, "12:30 am" gives 00:30, "25:00"
        // gives null.
        val m = Regex("(\\d{1,2}):(\\d{2})\\s*([AaPp][Mm])?").find(text) ?: return null
        var h = m.groupValues[1].toInt()
        val mi = m.groupValues[2].toInt()
        val ap = m.groupValues[3].lowercase(Locale.ROOT)
        if (ap == "pm" && h < 12) h += 12
        if (ap == "am" && h == 12) h = 0
        if (h > 23 || mi > 59) return null
        return String.format("%02d:%02d", h, mi)
    }

    /** Next occurrence of daily `HH:mm` after [now] (Nairobi). */
    fun nextDaily(hhmm: String, now: Long): Long? {
        // The first 10 characters are today's yyyy-MM-dd in Nairobi time.
        val today = format(now).substring(0, 10)
        val candidate = parse("$today $hhmm") ?: return null
        // A time equal to now rolls to tomorrow.
        return if (candidate > now) candidate else candidate + DAY
    }

    /** Combine a `yyyy-MM-dd` date and `HH:mm` time into an exact instant. */
    fun combine(date: String, time: String): Long? = parse("${date.trim()} ${time.trim()}")

    /**
     * Repair a stored renewal whose date-time doesn't parse. A bare clock time
     * is resolved to its next daily occurrence; "PENDING" is normalised to
     * "SCHEDULED".
     */
    fun repair(item: ScheduledRenewal, now: Long): ScheduledRenewal {
        if (item.status != "PENDING" && item.status != "SCHEDULED") return item
        if (parse(item.scheduledDateTime) != null) {
            return if (item.status == "PENDING") item.copy(status = "SCHEDULED") else item
        }
        // With no clock time in the text, the item is returned unchanged, PENDING status included.
        val hhmm = timeOf(item.scheduledDateTime) ?: return item
        val next = nextDaily(hhmm, now) ?: return item
        return item.copy(scheduledDateTime = format(next), scheduledTimestamp = next, status = "SCHEDULED")
    }

    /** True when a scheduled renewal's moment has been reached. */
    fun isDue(item: ScheduledRenewal, now: Long): Boolean {
        if (item.status != "SCHEDULED" && item.status != "PENDING_NETWORK") return false
        val at = parse(item.scheduledDateTime) ?: return false
        return now >= at
    }

    /** True when a renewal's time is unparseable or more than [GRACE_MILLIS] past. */
    fun isMissed(item: ScheduledRenewal, now: Long): Boolean {
        // An unparseable time always counts as missed.
        val at = parse(item.scheduledDateTime) ?: return true
        // Strictly greater: a renewal at 08:00 is missed from just after 20:00.
        return now - at > GRACE_MILLIS
    }

    /**
     * After a run, date the renewal forward. An auto-renewing daily rolls to the
     * next 24h slot (decrementing the remaining days); anything else completes.
     */
    fun afterRun(item: ScheduledRenewal, now: Long, result: String, ok: Boolean): ScheduledRenewal {
        // An unparseable time is dated forward from now.
        val at = parse(item.scheduledDateTime) ?: now
        if (item.autoRenew && item.daysCount > 1) {
            var next = at + DAY
            var daysLeft = item.daysCount - 1
            // Skips slots already past their grace but keeps at least one day: at 08:00 with 5
            // days left and now three days later at 09:00, this gives that day's 08:00 with 2 days
            // left.
            while (next + GRACE_MILLIS < now && daysLeft > 1) { next += DAY; daysLeft-- }
            return item.copy(
                scheduledDateTime = format(next), scheduledTimestamp = next, daysCount = daysLeft,
                status = "SCHEDULED", lastResult = result
            )
        }
        // ok only matters when the renewal completes; a rolled daily is SCHEDULED either way.
        return item.copy(status = if (ok) "SUCCESSFUL" else "FAILED", lastResult = result)
    }
}
