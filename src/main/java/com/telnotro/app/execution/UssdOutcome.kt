package com.telnotro.app.execution

/**
 * How a USSD session ended. Failure always carries a reason.
 */
sealed class UssdOutcome {
    /**
     * Final response text, kept for every outcome including failures.
     */
    abstract val response: String

    data class Success(override val response: String) : UssdOutcome()

    /**
     * A session whose final response could not be verified.
     */
    data class Unverified(override val response: String, val detail: String) : UssdOutcome()

    /**
     * Only Failed carries a UssdFailureReason.
     */
    data class Failed(
        val reason: UssdFailureReason,
        override val response: String,
        val detail: String,
    ) : UssdOutcome()
}
