/*
 * Chooses the poll loop's wait: 800 ms while recently active, 2500 ms otherwise. noteActivity
 * stamps the time, and delayMillis passes that stamp and the clock to delayFor.
 */
package com.telnotro.app.execution

/**
 * Adaptive claim/heartbeat pacing. While active the poll uses the short
 * ~[ACTIVE_MILLIS] spacing; otherwise it backs off to ~[IDLE_MILLIS].
 * "Active" = activity was noted within [ACTIVE_WINDOW_MILLIS], or the process
 * started less than [ACTIVE_WINDOW_MILLIS] ago without any noted activity.
 * Process-local: state resets on restart.
 */
object PollPacing {
    const val ACTIVE_MILLIS = 800L        // fast spacing while a job recently landed
    const val IDLE_MILLIS = 2_500L        // back-off spacing when long-idle
    const val ACTIVE_WINDOW_MILLIS = 60_000L

    /**
     * Captured when the object is first initialised, which starts the cold-start window.
     */
    private val startedAt = System.currentTimeMillis()

    /**
     * Volatile so a stamp written on one thread is seen by the thread running the poll.
     */
    @Volatile
    private var lastActivity = 0L

    /** Record a busy moment (a job landed, or execution just started). */
    fun noteActivity(now: Long = System.currentTimeMillis()) {
        lastActivity = now
    }

    /** ms the poll loop should wait before the next tick, given the latest activity. */
    fun delayMillis(now: Long = System.currentTimeMillis()): Long = delayFor(lastActivity, now)

    /**
     * Pure pacing decision. Active iff there was activity within the window, OR
     * (fresh process that hasn't yet been idle a full window). Else back off.
     */
    fun delayFor(lastActivityAt: Long, now: Long): Long {
        // 0 means nothing was noted, and the bound is inclusive, so exactly 60000 ms after
        // activity is still active.
        val activeSignal = lastActivityAt != 0L && now - lastActivityAt <= ACTIVE_WINDOW_MILLIS
        // Once any activity is noted, cold start no longer applies: activity 10 s after start,
        // checked at 80 s, is 70 s old and backs off.
        val coldStart = lastActivityAt == 0L && now - startedAt <= ACTIVE_WINDOW_MILLIS
        val active = activeSignal || coldStart
        return if (active) ACTIVE_MILLIS else IDLE_MILLIS
    }
}
