package com.telnotro.app.engage

import java.util.Calendar
import java.util.TimeZone

/**
 * Send-time parsing for the tomorrow-send prompt.
 * Accepts `7:05`, `07.05`, `7h05`, `7:05pm`. `hh` 1..12 with `am`/`pm` and `hh` 0..23 without,
 * `mm` 0..59; out-of-range or unparseable returns null.
 */
object EngageTime {
    /**
     * The separator may be :, ., h or H, and minutes need exactly two digits. The meridiem must be
     * all lower or all upper case, so "Pm" does not match.
     */
    private val re = Regex("""^(\d{1,2})\s*[:.hH]\s*(\d{2})\s*(am|pm|AM|PM)?$""")

    /** Parse to `(hour24, minute)` or null. */
    fun parse(text: String): Pair<Int, Int>? {
        val m = re.find(text.trim()) ?: return null
        var hh = m.groupValues[1].toInt()
        val mm = m.groupValues[2].toInt()
        val meridiem = m.groupValues[3].lowercase()
        // \d{2} also admits 60..99, so minutes are range-checked here.
        if (mm > 59) return null
        if (meridiem.isNotEmpty()) {
            if (hh < 1 || hh > 12) return null
            // 12am maps to 0, 12pm to 12, and 7pm to 19.
            hh = hh % 12 + if (meridiem == "pm") 12 else 0
        } else if (hh < 0 || hh > 23) return null
        return hh to mm
    }

    /** Zero-padded `hh:mm` for the confirmation message. */
    fun hhmm(h: Int, m: Int): String = "%02d:%02d".format(h, m)

    /** Next-day-at-`hh:mm` epoch millis. */
    fun tomorrowMillis(now: Long, h: Int, m: Int, tz: TimeZone = TimeZone.getDefault()): Long {
        val cal = Calendar.getInstance(tz).apply { timeInMillis = now }
        // The day is added before the hour is set, so the result is always the next calendar day,
        // even when the hour is earlier than now.
        cal.add(Calendar.DAY_OF_YEAR, 1)
        cal.set(Calendar.HOUR_OF_DAY, h)
        cal.set(Calendar.MINUTE, m)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }
}
