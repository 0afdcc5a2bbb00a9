package com.telnotro.app.dashboard

import com.telnotro.app.data.LocalStore

/**
 * Airtime used today, peaked per EAT day. High-water-mark logic: for the current day keep
 * the highest value seen; when the day changes the new day starts fresh (0).
 */
object AirtimePeak {

    const val KEY = "airtime_peak"

    /** @return (displayValue, newStored). Format persisted: "dayEAT|peak". */
    fun apply(stored: String?, day: String, computed: Int): Pair<Int, String> {
        val parts = stored?.split('|')
        // Carry the stored peak over only for a well-formed "day|peak" on the same day. A
        // non-numeric peak counts as 0.
        val previous = if (parts != null && parts.size == 2 && parts[0] == day) {
            parts[1].toIntOrNull() ?: 0
        } else {
            0 // new day (or nothing stored) starts from zero at the EAT rollover
        }
        // A computed 300 against a stored 500 shows 500. The result is never below 0.
        val peak = maxOf(computed, previous).coerceAtLeast(0)
        return peak to "$day|$peak"
    }

    /** Convenience over [LocalStore] for the dashboard repository. */
    fun shown(store: LocalStore, nowMs: Long, computed: Int): Int {
        val day = AirtimeToday.dayOf(nowMs)
        val (value, newStored) = apply(store.rawPref(KEY), day, computed)
        // Skip the write when the stored value is unchanged.
        if (newStored != store.rawPref(KEY)) store.setRawPref(KEY, newStored)
        return value
    }
}
