package com.telnotro.app.offline

import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.AutoRetry
import com.telnotro.app.execution.ConnectionRetry
import com.telnotro.app.execution.DialGuard
import com.telnotro.app.sms.ProcessedSmsLedger

/**
 * Reclaims a stranded `exec:` claim so it can be reserved again. A claim is reclaimed ONLY when
 * ALL are true:
 *   - it is aged ([STUCK_AFTER_MS] since claim);
 *   - no dial is in flight (`DialGuard`);
 *   - no answer was saved (`LocalStore.localResults`);
 *   - the answer is still blank, the code is not already completed, no auto-retry is due, and it
 *     has been reclaimed fewer than [MAX_RECLAIMS] times.
 * Advanced mode never reclaims.
 */
object StuckRecovery {
    /** A claim is reclaimed ≥ this long after it was made. */
    const val STUCK_AFTER_MS = 240_000L

    /** Per-code cap on auto-reclaims. */
    const val MAX_RECLAIMS = 3

    /**
     * Uppercased so the counter matches the uppercased exec key whatever case the caller passes.
     */
    private fun key(code: String) = "stuck_reclaims_${code.uppercase()}"

    /**
     * The pure decision table: every argument gathered side-effect-free by the caller, the verdict
     * a plain boolean.
     */
    fun due(
        claimedAt: Long?,
        now: Long,
        dialRunning: Boolean,
        hasSavedAnswer: Boolean,
        answerBlank: Boolean,
        completed: Boolean,
        reclaimed: Int,
    ): Boolean =
        claimedAt != null &&
            now - claimedAt >= STUCK_AFTER_MS &&
            !dialRunning &&
            !hasSavedAnswer &&
            answerBlank &&
            !completed &&
            reclaimed < MAX_RECLAIMS

    /**
     * Reclaim [code]'s stranded claim if [due] — releases the `exec:` claim, counts the reclaim,
     * returns whether it did.
     */
    fun reclaim(store: LocalStore, ledger: ProcessedSmsLedger, code: String, answerBlank: Boolean, now: Long = System.currentTimeMillis()): Boolean {
        // Checked first, so advanced mode never reads or bumps the counter.
        if (store.loadSettings().advancedMode) return false
        val execKey = "exec:${code.uppercase()}"
        // A missing or non-numeric value counts as zero reclaims.
        val reclaimCount = store.rawPref(key(code))?.toIntOrNull() ?: 0
        val fire = due(
            claimedAt = ledger.claimedAt(execKey),
            now = now,
            dialRunning = DialGuard.isRunning(code),
            hasSavedAnswer = store.localResults().has(code),
            answerBlank = answerBlank,
            completed = ConnectionRetry.alreadyCompleted(store, code) || AutoRetry.unresolvedRetryDue(store, code, now),
            reclaimed = reclaimCount,
        )
        if (!fire) return false
        // The count goes up before the release, and nothing here resets it. After MAX_RECLAIMS the
        // claim is left in place.
        store.setRawPref(key(code), (reclaimCount + 1).toString())
        // Release uses the same key the ledger was queried with.
        ledger.release(execKey)
        return true
    }
}
