package com.telnotro.app.execution

import com.telnotro.app.data.LocalStore
import com.telnotro.app.transactions.TransactionDisplay
import kotlinx.coroutines.delay

/**
 * Decides when a failed or unconfirmed USSD dial is retried automatically,
 * and what is left on the outcome once the retries run out.
 */
object ConnectionRetry {
    /**
     * Applies to connection problems and timeouts; an invalid choice has its own cap, which
     * happens to be the same value.
     */
    const val MAX_RETRIES = 20
    const val SILENCE_WAIT_MS = 1_000L

    /** Start of the detail left when a connection problem outlasts the retries. */
    const val ATTENTION = "NEEDS_ATTENTION: the connection problem stayed after "

    const val MAX_INVALID_CHOICE_RETRIES = 20

    const val MAX_UNVERIFIED_RETRIES = 10

    const val UNVERIFIED_WAIT_MS = 3_000L

    // Wording the MNO uses when a connection problem is on their side.
    private val connection =
        Regex("""connection problem|network (is )?(unavailable|error)|service (is )?(temporarily )?unavailable|no service|code -[12]\b|sim is unavailable|telephony service unavailable""", RegexOption.IGNORE_CASE)

    // Wording the MNO uses when we failed to navigate, not them failing.
    private val invalidChoice =
        Regex("""invalid (choice|option|input|selection)|(wrong|incorrect) (choice|option)""", RegexOption.IGNORE_CASE)

    /** How long to wait for a completion record after an outcome; the same for timeouts and everything else. */
    fun settleMillis(outcome: UssdOutcome): Long =
        if (isTimeout(outcome)) SILENCE_WAIT_MS else SILENCE_WAIT_MS

    /**
     * Checks once a second, for up to [ms], whether the transaction has been
     * recorded as completed.
     */
    suspend fun settle(store: LocalStore, transactionCode: String?, ms: Long): Boolean {
        // A check runs before each one-second wait and once more after the last. For ms = 3000
        // that is checks at 0, 1, 2 and 3 seconds. ms = 0 gives one immediate check, and 1500 is
        // rounded up to a 2-second wait.
        var waited = 0L
        while (waited < ms) {
            if (alreadyCompleted(store, transactionCode)) return true
            delay(1_000L)
            waited += 1_000L
        }
        return alreadyCompleted(store, transactionCode)
    }

    /**
     * Both must hold: the NETWORK_UNAVAILABLE reason and the wording in response or detail. Either
     * one alone is not a connection problem.
     */
    fun isConnectionProblem(outcome: UssdOutcome): Boolean = when (outcome) {
        is UssdOutcome.Failed ->
            outcome.reason == UssdFailureReason.NETWORK_UNAVAILABLE &&
                (connection.containsMatchIn("${outcome.response} ${outcome.detail}"))
        else -> false
    }

    /** Same test, for a stored state and its evidence text. */
    fun isConnectionProblem(state: String, evidence: String): Boolean =
        state == "FAILED" &&
            Regex("""^\s*NETWORK_UNAVAILABLE\b""").containsMatchIn(evidence) &&
            connection.containsMatchIn(evidence)

    /**
     * Judged on wording alone, whatever the failure reason.
     */
    fun isInvalidChoice(outcome: UssdOutcome): Boolean = when (outcome) {
        is UssdOutcome.Failed ->
            invalidChoice.containsMatchIn("${outcome.response} ${outcome.detail}")
        else -> false
    }

    /** No reply from the carrier at all -- a network timeout, not a menu problem. */
    fun isTimeout(outcome: UssdOutcome): Boolean =
        outcome is UssdOutcome.Failed && outcome.reason == UssdFailureReason.TIMED_OUT

    /** Retry delay from the "retry_delay_ms" setting, kept between 1 and 60 seconds; 1 second when unset. */
    fun configuredDelayMs(store: LocalStore): Long =
        store.rawPref("retry_delay_ms")?.toLongOrNull()?.coerceIn(1_000L, 60_000L) ?: 1_000L

    /**
     * Retry limit for an outcome: the "retry_max" setting, kept between 1 and
     * 50, or the built-in limit when it is absent or unparseable.
     */
    fun limitFor(store: LocalStore, outcome: UssdOutcome): Int =
        store.rawPref("retry_max")?.toIntOrNull()?.coerceIn(1, 50) ?:
            maxFor(outcome)

    /** Built-in retry limit for an outcome. */
    fun maxFor(outcome: UssdOutcome): Int =
        if (isInvalidChoice(outcome)) MAX_INVALID_CHOICE_RETRIES else MAX_RETRIES

    /**
     * Worth retrying automatically?
     *
     * `atStart` is whether the session had not started. An invalid choice is
     * retryable only there.
     */
    fun shouldRetry(outcome: UssdOutcome, retriesDone: Int, atStart: Boolean): Boolean {
        // Anything but a failure is never retried here. The cap is the built-in one from maxFor,
        // not the "retry_max" setting.
        if (outcome !is UssdOutcome.Failed) return false
        if (retriesDone >= maxFor(outcome)) return false
        // Connection problems and timeouts are retried at any point. An invalid choice is retried
        // only before the session started, so a retry never re-enters a menu part-way through.
        return isConnectionProblem(outcome) ||
            isTimeout(outcome) ||
            (atStart && isInvalidChoice(outcome))
    }

    /** Unconfirmed, and the reply carries no recommendation. */
    fun isUnresolved(outcome: UssdOutcome): Boolean =
        outcome is UssdOutcome.Unverified &&
            !ExpressChain.recommended.containsMatchIn("${outcome.response} ${outcome.detail}")

    /**
     * Whether an earlier unconfirmed or timed-out dial may have gone through,
     * judged by the current dial being refused as already recommended.
     */
    fun earlierMayHaveGoneThrough(prev: UssdOutcome?, now: UssdOutcome): Boolean {
        // With no earlier outcome there is nothing that could have gone through.
        val before = prev ?: return false
        return (before is UssdOutcome.Unverified || isTimeout(before)) &&
            now is UssdOutcome.Failed &&
            now.reason == UssdFailureReason.ALREADY_RECOMMENDED
    }

    /**
     * What we leave on the outcome once our patience runs out: NEEDS_ATTENTION,
     * because we do not know whether the transaction went through.
     */
    fun gaveUpUnresolved(outcome: UssdOutcome, retries: Int): UssdOutcome =
        UssdOutcome.Unverified(
            outcome.response,
            "NEEDS_ATTENTION: still no confirmation after $retries automatic retries; " +
                "check the SMS before dialing again"
        )

    /**
     * What we leave on the terminal error once our patience runs out.
     * NEEDS_ATTENTION, not a bare timeout: we do not know whether the
     * transaction went through -- we say we do not.
     */
    fun gaveUp(outcome: UssdOutcome.Failed, retriesDone: Int): UssdOutcome {
        // A timeout becomes Unverified, since nothing came back. The other kinds stay Failed with
        // their reason and response kept, and only the detail is extended.
        val kind = when {
            isTimeout(outcome) ->
                // Nothing came back, so whether the transaction went through is unknown.
                return UssdOutcome.Unverified(
                    outcome.response,
                    "NEEDS_ATTENTION: no reply from the carrier after " +
                        "$retriesDone automatic retries; check the SMS before " +
                        "dialing again"
                )
            isInvalidChoice(outcome) -> "invalid choice"
            else -> "connection problem"
        }
        return outcome.copy(
            detail = "${outcome.detail} (NEEDS_ATTENTION: the $kind stayed " +
                "after $retriesDone automatic retries; check the transaction " +
                "before dialing again)"
        )
    }

    /**
     * Whether the transaction is already known to have succeeded: marked
     * successful by the owner, its latest response is a success, or its latest
     * confirmation reads as a success message.
     */
    fun alreadyCompleted(store: LocalStore, transactionCode: String?): Boolean {
        // A null or blank code never counts as completed and does not touch the store.
        val code = transactionCode ?: return false
        if (code.isBlank()) return false
        if (store.isOwnerSuccessful(code)) return true
        val log = store.responseLog()
        // Only the latest response by time is judged; a kind ending in "|S" counts as success.
        val last = log.responses(code).maxByOrNull { it.at }
        if (last?.kind?.endsWith("|S") == true) return true
        // Only the latest confirmation is read, so an earlier success message followed by a
        // different one does not count.
        val confirmation = log.confirmations(code).maxByOrNull { it.at }
        if (confirmation != null && TransactionDisplay.isSuccessMessage(confirmation.body)) return true
        return false
    }

    /** What we wait before a re-dial: always 1 second. */
    fun delayMillis(@Suppress("UNUSED_PARAMETER") retryNumber: Int): Long =
        SILENCE_WAIT_MS
}
