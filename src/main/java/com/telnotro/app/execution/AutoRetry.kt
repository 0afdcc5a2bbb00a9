package com.telnotro.app.execution

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.OfferSettings
import java.util.concurrent.TimeUnit

/**
 * Automatic re-delivery of a failed order: schedules the next attempt through
 * WorkManager (plus an exact alarm for delayed attempts) and tracks per-attempt
 * run markers in the store.
 */
object AutoRetry {

    /** Whether the offer's rules want an automatic retry for this failure. */
    fun shouldRetry(
        s: OfferSettings,
        state: String,
        evidence: String,
        done: Int,
    ): Boolean = OfferRules.autoRetryWanted(s, state, evidence, done)

    /**
     * The advanced retry path is allowed for manual orders, or when the result
     * does not contain an Express "recommended" match.
     */
    fun advancedRetryAllowed(orderId: String, evidence: String): Boolean =
        orderId.startsWith("manual_") ||
            !ExpressChain.recommended.containsMatchIn(evidence)

    /** True unless the stored marker already records a run of this attempt. */
    fun shouldRun(ranMarker: String?, done: Int): Boolean =
        ranMarker != done.toString()

    /**
     * The marker holds the attempt number that last ran, so a higher done value is allowed to run
     * again.
     */
    private fun ranKey(code: String) = "auto_retry_ran_$code"

    /**
     * Atomically claim the single allowed run of this order's current attempt:
     * check and write the marker under the in-process lock.
     */
    fun claimAttempt(store: LocalStore, code: String, done: Int): Boolean =
        synchronized(this) {
            // The check and write happen in one lock held on this object, so two threads in this
            // process cannot both claim the same attempt. The lock does not cover other processes.
            if (!shouldRun(store.rawPref(ranKey(code)), done)) return@synchronized false
            store.setRawPref(ranKey(code), done.toString())
            true
        }

    /** Roll the claim back so the attempt can run again. */
    fun releaseAttempt(store: LocalStore, code: String) {
        // With no marker, shouldRun is true for every attempt number.
        store.setRawPref(ranKey(code), null)
    }

    fun schedule(
        context: Context,
        offerId: String,
        code: String,
        recipient: String,
        done: Int,
        intervalMin: Int,
    ) {
        // A zero or negative interval means run immediately. Otherwise the interval is clamped to
        // 1–120 minutes, so 5 becomes 300_000 ms and 500 becomes 7_200_000 ms.
        val delayMs = if (intervalMin <= 0) 0L else intervalMin.coerceIn(1, 120) * 60_000L
        scheduleAfter(context, offerId, code, recipient, done, delayMs)
    }

    private fun unvKey(code: String) = "unv_retry_$code"

    /** True when a stored unresolved re-drive time exists and is no more than 2 minutes past. */
    fun unresolvedRetryDue(store: LocalStore, code: String, now: Long = System.currentTimeMillis()): Boolean {
        // A missing or non-numeric stored value means nothing is due.
        val next = store.rawPref(unvKey(code))?.toLongOrNull() ?: return false
        // This is also true for any time before the stored one. For a stored time of 1_000_000, it
        // stays true up to 1_120_000 and is false from 1_120_001.
        return now <= next + 120_000L
    }

    /**
     * After an unresolved decline: unless the attempt cap is spent or the order
     * already completed, schedule one re-drive 3 seconds later.
     */
    fun afterUnresolved(
        context: Context,
        store: LocalStore,
        offerId: String,
        code: String,
        recipient: String,
        done: Int,
    ) {
        // Ten attempts is the cap for unresolved re-drives.
        if (done >= ConnectionRetry.MAX_UNVERIFIED_RETRIES) return
        if (store.isOwnerSuccessful(code) || ConnectionRetry.alreadyCompleted(store, code)) return
        // The due time is stored before the work is enqueued, so unresolvedRetryDue already sees
        // it when the re-drive runs.
        store.setRawPref(unvKey(code), (System.currentTimeMillis() + ConnectionRetry.UNVERIFIED_WAIT_MS).toString())
        scheduleAfter(context, offerId, code, recipient, done, ConnectionRetry.UNVERIFIED_WAIT_MS)
    }

    /** A terminal outcome landed for this order — stop proposing re-drives. */
    fun clearUnresolvedDue(store: LocalStore, code: String) = store.setRawPref(unvKey(code), null)

    /**
     * Enqueues the retry work for this order+attempt (replacing any prior one)
     * and, for a delayed attempt, also books an exact alarm via [AutoRetryReceiver].
     */
    private fun scheduleAfter(
        context: Context,
        offerId: String,
        code: String,
        recipient: String,
        done: Int,
        delayMs: Long,
    ) {
        // The work name is unique per order and attempt. REPLACE cancels a pending request for the
        // same attempt and restarts its delay.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "auto_retry_${code}_$done",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<AutoRetryWorker>()
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(
                    workDataOf(
                        "offer" to offerId,
                        "code" to code,
                        "to" to recipient,
                        "done" to done,
                    ),
                )
                .build(),
        )
        // Delayed attempts are also booked as an alarm. The receiver enqueues under a different
        // unique name, so both paths can reach AutoRetryWorker.
        if (delayMs > 0L) {
            AutoRetryReceiver.book(
                context, offerId, code, recipient, done,
                System.currentTimeMillis() + delayMs,
            )
        }
    }

    /**
     * Called after a delivery attempt's status lands. If the attempt FAILED and
     * auto-retry is wanted, schedule the next attempt — immediately for a
     * connection drop or timeout, otherwise after the offer's retry interval,
     * mirrored as a [RetryWait] card. Otherwise hand off to rescheduling if wanted.
     */
    fun afterFailure(
        context: Context,
        store: LocalStore,
        offerId: String,
        code: String,
        recipient: String,
        state: String,
        evidence: String,
        done: Int,
    ) {
        val s = store.loadOfferSettings(offerId)
        if (state != "FAILED") return

        if (shouldRetry(s, state, evidence, done)) {
            // A connection failure, or evidence starting (after optional whitespace) with the
            // whole word TIMED_OUT, retries with no delay.
            val delayMin = if (OfferRules.isConnection(state, evidence) ||
                Regex("^\\s*TIMED_OUT\\b").containsMatchIn(evidence)
            ) {
                0 // retry right away
            } else {
                s.retryIntervalMin
            }
            schedule(context, offerId, code, recipient, done, delayMin)
            // Only delayed retries get a waiting card.
            if (delayMin > 0) {
                val offer = store.cachedOffers().firstOrNull { it.id == offerId }
                // The card uses the next attempt number and the same 1–120 minute clamp as
                // schedule, so its time matches the queued work.
                RetryWait.mark(
                    store, offerId, offer?.name ?: "", recipient, code,
                    done + 1,
                    System.currentTimeMillis() + delayMin.coerceIn(1, 120) * 60_000L,
                )
            }
            // Returning here stops a retried failure from also being rescheduled.
            return
        }

        // Auto-retry not wanted: fall back to rescheduling the failed run if enabled.
        if (OfferRules.rescheduleWanted(s, state, evidence, 0)) {
            // Rescheduling is skipped when the offer is not in the cache.
            val offer = store.cachedOffers().firstOrNull { it.id == offerId } ?: return
            OfferRules.reschedule(store, offerId, offer.name, recipient, code, System.currentTimeMillis())
        }
    }
}
