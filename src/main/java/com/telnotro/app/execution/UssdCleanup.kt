package com.telnotro.app.execution

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Decides when the dialler's automatic cleanup may end a carrier window,
 * and keeps it away from phone call screens.
 */
object UssdCleanup {

    /**
     * Both windows include their end point, so a note exactly 180 000 ms old still counts.
     */
    const val MPESA_WINDOW_MS = 180_000L
    const val SESSION_END_WINDOW_MS = 90_000L

    /**
     * Epoch milliseconds. Zero means never set, and the recent checks treat it as not recent.
     */
    @Volatile private var holdUntil = 0L
    @Volatile private var mpesaAt = 0L
    @Volatile private var sessionEndAt = 0L

    /**
     * Pause automatic cleanup for [ms] from [now].
     */
    fun hold(ms: Long, now: Long = System.currentTimeMillis()) {
        // maxOf keeps a longer hold in place. With a hold until 10 000, hold(1 000) at now 5 000
        // leaves it at 10 000.
        holdUntil = maxOf(holdUntil, now + ms)
    }

    fun held(now: Long = System.currentTimeMillis()): Boolean = now < holdUntil

    /** Remember when an M-Pesa message was last seen. */
    fun noteMpesa(now: Long = System.currentTimeMillis()) { mpesaAt = now }

    /** Whether an M-Pesa message was seen within [MPESA_WINDOW_MS]. */
    fun recentMpesa(now: Long = System.currentTimeMillis()): Boolean =
        mpesaAt > 0L && (now - mpesaAt) <= MPESA_WINDOW_MS

    /** Remember when a session last ended. */
    fun noteSessionEnd(now: Long = System.currentTimeMillis()) { sessionEndAt = now }

    /** Whether a session ended within [SESSION_END_WINDOW_MS]. */
    fun recentSessionEnd(now: Long = System.currentTimeMillis()): Boolean =
        sessionEndAt > 0L && (now - sessionEndAt) <= SESSION_END_WINDOW_MS

    /** Whether an M-Pesa message or a session end happened recently. */
    fun cleanupWindow(now: Long = System.currentTimeMillis()): Boolean =
        recentMpesa(now) || recentSessionEnd(now)

    /** Whether this window's text looks like an in-call phone screen. */
    fun looksLikeCall(text: String): Boolean = callWords.containsMatchIn(text)

    /**
     * Whether the service may cancel the window: it must be a carrier window,
     * idle, with nothing pending, not held, and must not look like a call.
     */
    fun shouldCancel(
        isCarrierWindow: Boolean,
        windowText: String,
        idle: Boolean,
        pending: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Boolean = isCarrierWindow && idle && !pending && !held(now) &&
        !looksLikeCall(windowText)

    /**
     * Case-insensitive. Word boundaries stop "muted" or "recalling" from matching, and a match
     * blocks cancelling the window.
     */
    private val callWords = Regex(
        "end call|hang up|speaker|\\bmute\\b|keypad|dialpad|add call|on hold|" +
            "ongoing call|incoming call|\\bcalling\\b|video call",
        RegexOption.IGNORE_CASE,
    )
}

/** Cancels a manual session only inside the cleanup window and when [shouldCancel] agrees. */
fun UssdCleanup.shouldCancelManual(
    isCarrierWindow: Boolean,
    windowText: String,
    idle: Boolean,
    pending: Boolean,
    now: Long = System.currentTimeMillis(),
): Boolean = cleanupWindow(now) && shouldCancel(isCarrierWindow, windowText, idle, pending, now)
