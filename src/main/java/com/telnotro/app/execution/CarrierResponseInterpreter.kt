package com.telnotro.app.execution

/**
 * Strictly interprets the operator's USSD confirmation text. Any ambiguous,
 * failure, or unknown text resolves to not confirmed.
 */
object CarrierResponseInterpreter {
    /**
     * The carrier's known POSITIVE confirmations, matched as substrings,
     * and ONLY those — anything else must not count as confirmed.
     */
    private val successPhrases = listOf(
        "successful",
        "successfully",
        "airtime has been sent",
        "airtime sent",
        "recharge successful",
        "recharge was successful",
    )

    /**
     * Never confirmed if the carrier reply carries any of these — even if a
     * success phrase is also present (e.g. "recharge failed … see airtime sent").
     */
    private val failurePhrases = listOf(
        "failed",
        "unsuccessful",
        "insufficient",
        "error",
        "not successful",
        "declined",
    )

    fun isConfirmedSuccess(response: String): Boolean {
        val lower = response.lowercase()
        // Failure phrases are checked first, so a reply holding both kinds is never confirmed. For
        // example, "unsuccessful" contains "successful", yet it returns false. An empty reply is
        // false.
        if (failurePhrases.any { lower.contains(it) }) return false
        return successPhrases.any { lower.contains(it) }
    }
}
