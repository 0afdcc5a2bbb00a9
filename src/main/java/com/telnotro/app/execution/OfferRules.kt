/*
 * Decides what happens after a failed USSD attempt: relaunch it at once, turn it into a later
 * scheduled job, or leave it failed, using each offer's stored toggles. settingsFor finds the
 * offer's settings, and autoRetryWanted and rescheduleWanted classify the failure text against
 * them. reschedule builds and saves a job whose id carries the code and a running count. On the
 * next failure, count and rescheduledCode read that id back, which keeps the chain bounded by the
 * retry budget.
 */
package com.telnotro.app.execution

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.OfferSettings
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.offline.RenewalSchedule

/**
 * Policy for what a failed / stuck attempt should do next.
 * Reads the per-offer toggles from [LocalStore].
 *
 * The decision is split into individual one-shot predicates (instead of one
 * big function) so each branch can be reasoned about in isolation; the
 * execution loop composes them.
 */
object OfferRules {

    private const val PREFIX = "resch:"
    const val MIN_TIMEOUT_SEC = 5
    const val MAX_TIMEOUT_SEC = 120
    const val MAX_RETRIES = 100

    /**
     * The match must start at the beginning of the evidence, after optional spaces, and \b stops a
     * longer word that shares the prefix from matching; these failures return false before any
     * budget is checked.
     */
    private val neverRetry = Regex("^\\s*(INVALID_NUMBER|ALREADY_RECOMMENDED|SESSION_CANCELLED)\\b")

    /** The cached toggles for the offer an attempt targets, or null if unknown. */
    fun settingsFor(store: LocalStore, offerId: String?, code: String? = null): OfferSettings? {
        val offers = store.cachedOffers()
        // A match on id always wins, and the code is tried only when no offer has that id; blank
        // keys never match, so a blank id and a blank code give null.
        val offer = offers.firstOrNull { !offerId.isNullOrBlank() && it.id == offerId }
            ?: offers.firstOrNull { !code.isNullOrBlank() && it.executableCode == code }
            ?: return null
        return store.loadOfferSettings(offer.id)
    }

    /** How long to wait for the USSD dialog — the offer's own setting if known. */
    fun initialTimeoutMs(s: OfferSettings?, defaultMs: Long): Long =
        s?.ussdTimeoutSec?.coerceIn(MIN_TIMEOUT_SEC, MAX_TIMEOUT_SEC)?.let { it * 1000L } ?: defaultMs

    /** Max launch attempts for this offer (clamped to a sane range). */
    fun maxRetries(s: OfferSettings): Int = s.numberOfRetries.coerceIn(0, MAX_RETRIES)

    /**
    * A CONNECTION problem: either what [ConnectionRetry] recognises, or the
    * bare `NETWORK_UNAVAILABLE` failure posted when the phone can't reach the
    * network. */
    fun isConnection(state: String, evidence: String): Boolean =
        ConnectionRetry.isConnectionProblem(state, evidence) ||
            (state == "FAILED" && Regex("^\\s*NETWORK_UNAVAILABLE\\b").containsMatchIn(evidence))

    /**
    * Should this attempt be re-launched automatically? Never for a non-failure
    * or a failure that retrying can't fix. A CONNECTION issue is left to
    * [rescheduleWanted] when the offer's auto-reschedule is on.
    */
    fun autoRetryWanted(s: OfferSettings, state: String, evidence: String, done: Int): Boolean {
        if (state != "FAILED") return false
        if (neverRetry.containsMatchIn(evidence)) return false
        // TIMED_OUT (USSD reply never arrived) is retried past the offer's
        // cap, floored at 20 attempts.
        if (state == "FAILED" && Regex("^\\s*TIMED_OUT\\b").containsMatchIn(evidence)) {
            // With a cap of 3, done 19 still retries and done 20 stops; a cap above 20, such as
            // 50, is used as it is.
            return done < maxOf(maxRetries(s), 20)
        }
        // With auto-reschedule off, a connection failure retries even when the autoRetry toggle is
        // off, because this branch returns before s.autoRetry is read.
        if (isConnection(state, evidence)) {
            // An auto-reschedule already owns a repeated connection hit — don't
            // add a second loop on top of it.
            if (s.autoReschedule) return false
            // When reschedule is off, cap a connection storm at the offer's
            // retry cap (floored at 20).
            return done < maxOf(maxRetries(s), 20)
        }
        // Other failures keep the plain max-retry behaviour.
        if (done >= maxRetries(s)) return false
        // Reached only for failures that are neither timeouts nor connection problems and are
        // still under the cap.
        return s.autoRetry
    }

    /** A scheduler-reschedule job id — `resch:<resolvedCode>:<reschedulesUsed>`. */
    fun isReschedule(id: String): Boolean = id.startsWith(PREFIX)

    /** The raw resolved code embedded in a reschedule id, or null if there is none. */
    fun rescheduledCode(id: String): String? {
        val after = id.removePrefix(PREFIX)
        // For "resch:ABC:2", after is "ABC:2" and code is "ABC"; colons inside the code survive
        // because only the last one splits; with no colon the "" default leads to null.
        val code = after.substringBeforeLast(':', "")
        // The isReschedule check matters because removePrefix leaves any other id unchanged.
        return if (isReschedule(id) && code.isNotBlank()) code else null
    }

    /** Reschedules already used, read from an id's `<n>` suffix (0 if none). */
    private fun count(id: String): Int = id.substringAfterLast(':', "0").toIntOrNull() ?: 0

    /** May this failed attempt be rescheduled instead of marked failed? */
    fun rescheduleWanted(s: OfferSettings, state: String, evidence: String, doneReschedules: Int): Boolean =
        // Only a CONNECTION problem is rescheduled, and only within the
        // offer's retry budget (at least one).
        s.autoReschedule &&
            isConnection(state, evidence) &&
            doneReschedules < maxRetries(s).coerceAtLeast(1)

    /**
     * Build a scheduled job to re-launch [code] after the offer's interval.
     * Returns null when off / over the reschedule budget / already queued.
     * When [previousId] is supplied the running count is bumped so the loop
     * is bounded by the reschedule budget.
     */
    fun reschedule(
        store: LocalStore,
        offerId: String,
        offerName: String,
        phone: String,
        code: String,
        nowMs: Long,
        previousId: String? = null,
    ): ScheduledRenewal? {
        val s = store.loadOfferSettings(offerId)
        // A first reschedule with no previousId counts as 0 used, so its id ends in ":1".
        val used = previousId?.let { count(it) } ?: 0
        val next = used + 1
        // The fixed FAILED / NETWORK_UNAVAILABLE pair always makes isConnection true, so only the
        // toggle and the budget decide; a cap of 0 still allows one reschedule because of the
        // floor of 1.
        if (!rescheduleWanted(s, "FAILED", "NETWORK_UNAVAILABLE", used)) return null
        val jobId = "$PREFIX$code:$next"
        // An existing job with the same id means this step is already queued, so null prevents a
        // second copy.
        if (store.loadScheduledRenewals().any { it.id == jobId }) return null
        // The interval is clamped to 1..1440 minutes, so 10 minutes gives nowMs + 600000.
        val at = nowMs + s.retryIntervalMin.coerceIn(1, 1_440) * 60_000L
        val job = ScheduledRenewal(
            jobId,
            phone,
            offerId,
            offerName,
            RenewalSchedule.format(at),
            at,
            false,
            1,
            "SCHEDULED",
            nowMs,
            "Rescheduled after a connection problem (#$next)",
        )
        // The job is saved before it is returned, so the duplicate check on a later call sees it.
        store.saveScheduledRenewal(job)
        return job
    }
}
