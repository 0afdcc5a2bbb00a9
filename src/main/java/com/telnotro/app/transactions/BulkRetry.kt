package com.telnotro.app.transactions

import android.content.Context
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.LaunchPlan
import com.telnotro.app.execution.SmartOfferLaunch
import com.telnotro.app.execution.UssdRunner
import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.network.OfferDto
import kotlinx.coroutines.delay

/**
 * Decides which captured (ADVANCED) transactions can simply be **re-run**, and runs a batch of
 * ADVANCED transactions through the phone **one at a time**.
 *
 * Re-runnable means the transaction is FAILED, or it is an unverified pending one
 * ([PendingExpiry.isUnverifiedPending]).
 *
 * The actual run is supplied by the caller as [runAdvanced]'s `start`; [startAdvancedFor] launches
 * one transaction locally. Whether a run is still going is the agent's own idle signal
 * ([advancedIdle]).
 */
object BulkRetry {

    /** Whether a transaction with this [status] and marker [evidence] can be re-run as-is. */
    fun retryable(status: String?, evidence: String?): Boolean =
        status.equals("FAILED", ignoreCase = true) || PendingExpiry.isUnverifiedPending(status, evidence)

    /**
     * failureReason is preferred over the last response as evidence.
     */
    fun retryable(tx: LiveTransactionDto): Boolean =
        retryable(tx.status, tx.failureReason ?: tx.responseHistory.lastOrNull())

    // ---- Serial runner -----------------------------------------------------------------------

    /** What a serial run did: how many were started, how many were skipped, and any first error. */
    class Outcome(val started: Int, val skipped: Int, val firstProblem: String?)

    /** Polls [cond] (now and every [pollMs]) for at most [maxMs]. Returns whether it came true. */
    private suspend fun waitUntil(
        maxMs: Long,
        pollMs: Long,
        sleep: suspend (Long) -> Unit,
        cond: () -> Boolean,
    ): Boolean {
        var waited = 0L
        // The condition is checked before any sleep, so one already true returns without sleeping.
        // Waiting goes in whole pollMs steps and can overshoot maxMs: with maxMs 2500 and pollMs
        // 1000 it sleeps 3000 before giving up.
        while (!cond()) {
            if (waited >= maxMs) return false
            sleep(pollMs)
            waited += pollMs
        }
        return true
    }

    /**
     * Starts [items] one at a time, each only once [isIdle] reports the previous run finished, and
     * reports [onProgress] before each start.
     *
     * After a successful start it waits up to [beginMaxMs] for the run to stop being idle (the
     * result of that wait is ignored), then up to [runMaxMs] for it to go idle again; if it does not,
     * the loop stops and the remaining items are counted as skipped. Every wait runs on [sleep],
     * polling every [pollMs].
     */
    suspend fun <T> runAdvanced(
        items: List<T>,
        isIdle: () -> Boolean,
        start: (T) -> String?,
        onProgress: (done: Int, total: Int, current: T) -> Unit = { _, _, _ -> },
        sleep: suspend (Long) -> Unit = { delay(it) },
        pollMs: Long = 1_000,
        beginMaxMs: Long = 20_000,
        runMaxMs: Long = 5 * 60_000,
    ): Outcome {
        var started = 0
        var skipped = 0
        var firstProblem: String? = null
        for ((index, item) in items.withIndex()) {
            if (!waitUntil(runMaxMs, pollMs, sleep, isIdle)) {
                // A run never went idle: stop, counting this and every later item as skipped.
                val problem = firstProblem ?: "Another session is still running."
                // Counts this item and every later one as skipped: with 5 items and index 2, 3 are
                // added.
                return Outcome(started, skipped + (items.size - index), problem)
            }
            onProgress(index, items.size, item)
            val problem = start(item)
            if (problem != null) {
                skipped++
                firstProblem = firstProblem ?: problem
            } else {
                started++
                // Wait for the run to begin, then for the whole sequence to finish.
                waitUntil(beginMaxMs, pollMs, sleep) { !isIdle() }
                if (!waitUntil(runMaxMs, pollMs, sleep, isIdle)) {
                    // The current item was already started, so only later items are skipped: with
                    // 5 items and index 2, 2 are added.
                    return Outcome(started, skipped + (items.size - index - 1),
                        "A session did not finish; the rest were not started.")
                }
            }
        }
        return Outcome(started, skipped, firstProblem)
    }

    /**
     * Launches an executable on the phone for [tx], using the matching cached offer for its code,
     * SIM selection and smart-offer route. Returns the refusal, or null when the run started.
     */
    fun startAdvancedFor(context: Context, tx: LiveTransactionDto): String? {
        val cached = LocalStore(context).cachedOffers()
        // The first cached offer matching id, name or code exactly wins, so cache order decides
        // among several; a partial name match is taken only when none matches exactly.
        val offer = cached.firstOrNull {
            it.id == tx.offerName
                || it.name.equals(tx.offerName, ignoreCase = true)
                || it.code == tx.offerCode
        } ?: cached.firstOrNull { !tx.offerName.isNullOrBlank() && it.name.contains(tx.offerName!!, ignoreCase = true) }
        // A blank offerCode falls through to ussdCode.
        val code = offer?.executableCode ?: tx.offerCode?.ifBlank { null } ?: tx.ussdCode
        // Only smart offers get a route plan. Other offers and unmatched transactions start with
        // no route and, without an offer, SIM 0.
        val routePlan = offer?.takeIf { it.isSmartOffer }?.let {
            SmartOfferLaunch.prepare(it, tx.customerPhone)
        }
        // A blocked plan returns its reason without starting anything.
        if (routePlan is LaunchPlan.Blocked) return routePlan.reason
        return UssdRunner.startAdvanced(
            context, code, tx.customerPhone, offer?.dialingSim ?: 0,
            (routePlan as? LaunchPlan.Ready)?.routeConfig,
            tx.providerCode, offer?.id,
        )
    }

    /** Whether no ADVANCED run is executing right now, per the accessibility service. */
    fun advancedIdle(): Boolean = TelnoTroAccessibilityService.isIdle()
}
