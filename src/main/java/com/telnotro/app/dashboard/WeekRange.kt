package com.telnotro.app.dashboard

import java.util.Calendar
import java.util.TimeZone

/** Sunday→Saturday week containing [nowMs], in Africa/Nairobi. */
object WeekRange {

    private val EAT: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")

    /** [start, end) epoch-millis bounds of the week containing [nowMs]. */
    fun of(nowMs: Long): Pair<Long, Long> {
        val start = Calendar.getInstance(EAT).apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // DAY_OF_WEEK is Sunday=1, so Wednesday (4) steps back 3 days to Sunday midnight.
            add(Calendar.DAY_OF_YEAR, -(get(Calendar.DAY_OF_WEEK) - 1))
        }
        val startMs = start.timeInMillis
        // The end is exclusive and lies seven calendar days later, at the next Sunday midnight.
        start.add(Calendar.DAY_OF_YEAR, 7)
        return startMs to start.timeInMillis
    }
}
