package com.telnotro.app.transactions

import com.telnotro.app.model.ScheduledRenewal

/**
 * Helpers for automatic retries in the transactions list: map the pending retries to their
 * transaction codes and render the countdown text.
 */
object RetryCountdown {
    /** Pending retries keyed by transaction code (id without the `retrywait:` prefix, uppercased) → retry time. */
    fun waiting(renewals: List<ScheduledRenewal>): Map<String, Long> =
        renewals.filter { it.status == "RETRY_WAIT" }
            .associate { it.id.removePrefix("retrywait:").uppercase() to it.scheduledTimestamp }

    /** "Next retry in M:SS" / "…in H:MM:SS", or "Retrying now" once due (`now >= atMs`). */
    fun text(atMs: Long, now: Long): String {
        // Rounds up to whole seconds, e.g. 1001 ms left gives 2, shown as "0:02". Zero or negative
        // time left gives "Retrying now".
        val remaining = (atMs - now + 999) / 1000
        if (remaining <= 0) return "Retrying now"
        val h = remaining / 3600
        val m = (remaining % 3600) / 60
        val s = remaining % 60
        // 3725 seconds gives "1:02:05"; under an hour drops the hour part.
        val time = if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
        return "Next retry in $time"
    }
}
