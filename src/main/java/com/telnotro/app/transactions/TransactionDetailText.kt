package com.telnotro.app.transactions

import com.telnotro.app.network.OfferDto
import com.telnotro.app.utils.PatternValidation
import com.telnotro.app.utils.UssdPattern
import java.util.Locale

/**
 * Texts shown for a transaction.
 *
 *  - [ussd] is the sale's own USSD code when it is valid, otherwise the valid code of the
 *    local offer with the same name.
 *  - [response] is the newest real event of the history, else the failure reason, else a
 *    wording derived from the status. Placeholder events never count as a response.
 */
object TransactionDetailText {

    /** Texts that are placeholders, never a real response. */
    private val placeholders = setOf(
        "ussd request executed.",
        "failed after 0 retries",
        "awaiting processing...",
    )

    private fun validUssd(pattern: String?): String? {
        val trimmed = pattern?.trim()
        // A null or blank pattern is never passed to validation.
        if (trimmed.isNullOrBlank()) return null
        return trimmed.takeIf { UssdPattern.validate(it) is PatternValidation.Valid }
    }

    /**
     * The USSD shown for a sale. An invalid server pattern is skipped in favor of the code
     * of the local offer matched by name.
     */
    fun ussd(serverPattern: String?, offerName: String?, localOffers: List<OfferDto>): String? {
        validUssd(serverPattern)?.let { return it }
        val resolved = localOffers.firstOrNull {
            // A blank offerName never matches, so the fallback then yields null.
            !offerName.isNullOrBlank() && it.name.trim().equals(offerName.trim(), ignoreCase = true)
        }
        return validUssd(resolved?.ussdPattern)
    }

    /** 'real' = neither null nor empty nor a known placeholder. */
    private fun real(text: String?): String? {
        val trimmed = text?.trim()
        // The literal text "null" counts as missing, just like null.
        if (trimmed.isNullOrBlank() || trimmed == "null") return null
        // The placeholders are stored in lowercase, so this match ignores case.
        if (trimmed.lowercase() in placeholders) return null
        return trimmed
    }

    /** The text after the last "USSD:" tag, or the whole event when nothing follows it. */
    private fun wording(event: String): String =
        event.substringAfterLast("USSD:", event).trim().ifBlank { event }

    /**
     * The response line: the newest real history event, else the real failure reason
     * (either cut to 400 characters), else a wording derived from [status]:
     * 'Failed (no response was recorded)' for FAILED/CANCELLED, 'Processing' for in-flight
     * states, otherwise 'Awaiting processing...'.
     */
    fun response(status: String, history: List<String>, failureReason: String?): String {
        // asReversed scans from the last element, so the last real entry is taken as the newest.
        real(history.asReversed().firstNotNullOfOrNull { real(it) })
            ?.let { return wording(it).take(400) }
        real(failureReason)?.let { return wording(it).take(400) }
        // A SUCCESSFUL row with no real text still reads "Successful". Unknown statuses fall
        // through to the awaiting wording.
        return when (status.uppercase()) {
            "SUCCESSFUL" -> "Successful"
            "FAILED", "CANCELLED" -> "Failed (no response was recorded)"
            "PENDING", "EXECUTING", "ROUTE_DISCOVERY" -> "Processing"
            else -> "Awaiting processing..."
        }
    }
}
