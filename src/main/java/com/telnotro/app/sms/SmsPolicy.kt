package com.telnotro.app.sms

import com.telnotro.app.model.AuthorizedSender
import com.telnotro.app.utils.UssdPattern

/**
 * The safety gate for incoming messages. It admits M-Pesa received-money confirmations, and any
 * other sender *only* if it matches the local `Authorized Senders` allowlist.
 */
object SmsPolicy {

    /** Sender addresses that identify genuine M-Pesa messages. Compared after normalization. */
    private val mpesaSenderIds = setOf("MPESA", "M-PESA")

    /** Transaction-code shape: 10 chars, a letter then alphanumerics; must also contain a digit. */
    private val leadingCode = Regex("^([A-Z][A-Z0-9]{9})\\b")

    /**
     * A null or blank address gives "", which classify rejects before any lookup.
     */
    fun normalizeAddress(raw: String?): String {
        val s = (raw ?: "").trim()
        if (s.isEmpty()) return ""
        // Numeric addresses keep only their digits and are normalized as phone numbers;
        // anything else is treated as a sender ID: upper-cased with spaces removed.
        val digits = s.filter { it.isDigit() }
        // Only digits, '+', spaces and hyphens count as a phone number, and at least one digit is
        // needed. "+254 712-345678" becomes "254712345678" before normalizePhone; if that returns
        // null, the bare digits are kept.
        return if (s.all { it.isDigit() || it == '+' || it == ' ' || it == '-' } && digits.isNotEmpty()) {
            UssdPattern.normalizePhone(digits) ?: digits
        } else {
            // Hyphens survive here, so "M-Pesa" becomes "M-PESA". That is why both spellings are
            // in the sender set.
            s.uppercase().replace(" ", "")
        }
    }

    fun isMpesaSender(address: String?): Boolean = normalizeAddress(address) in mpesaSenderIds

    fun leadingTransactionCode(body: String?): String? {
        // The \b means the ten characters must end the first word. An eleven-character first word
        // never yields a code.
        val m = leadingCode.find((body ?: "").trim()) ?: return null
        val code = m.groupValues[1]
        // A code must contain a digit, so an all-letter word such as "ABCDEFGHIJ" is rejected.
        return if (code.any { it.isDigit() }) code else null
    }

    /**
     * Whether an M-Pesa message is a **received-money** confirmation: it starts with a transaction
     * code, says "confirmed" and "received", mentions an amount in Ksh/KES, and is not a
     * commission notice.
     */
    fun isMpesaReceivedConfirmation(body: String?): Boolean {
        val text = body ?: ""
        val lower = text.lowercase()
        if (leadingTransactionCode(text) == null) return false
        if (!lower.contains("confirmed")) return false
        // Any mention of "commission" rejects the message, even when every other test passes.
        if (lower.contains("commission")) return false
        if (!lower.contains("received")) return false
        // A recognizable amount marker ("Ksh…" / "KES…").
        if (!Regex("(?i)ksh|kes").containsMatchIn(text)) return false
        return true
    }

    /** Classify a single address + body against the allowlist. */
    fun classify(sender: String?, body: String?, authorized: List<AuthorizedSender>): SmsDecision {
        val address = normalizeAddress(sender)
        if (address.isEmpty()) return SmsDecision.Reject("no sender address")
        if (body.isNullOrBlank()) return SmsDecision.Reject("empty message")
        // Received-money only: other M-Pesa messages are rejected even if they carry a code.
        if (isMpesaSender(sender)) {
            return if (isMpesaReceivedConfirmation(body)) SmsDecision.Accept("MPESA")
            else SmsDecision.Reject("from MPESA but not a received-money confirmation")
        }
        // Both sides are normalized the same way. The first match wins, so a disabled entry listed
        // first blocks a later enabled entry for the same address.
        val match = authorized.firstOrNull { normalizeAddress(it.phone) == address }
            ?: return SmsDecision.Reject("sender $address is not authorized")
        if (!match.enabled) return SmsDecision.Reject("authorized sender '${match.name}' is disabled")
        return SmsDecision.Accept("AUTHORIZED:${match.name}")
    }

    /**
     * Validate an admin-entered sender before saving to the Authorized Senders list. Returns a
     * human-readable reason on failure, or null if it's acceptable.
     *
     * MPESA needs no entry (it is implicitly allowed); any other number or sender ID is valid as
     * long as it's well-formed.
     */
    fun validateAuthorizedAddress(raw: String): String? {
        val address = raw.trim()
        if (address.isEmpty()) return "Enter a phone number or sender ID."
        if (isMpesaSender(address)) return "MPESA is always allowed; no need to add it."

        val isNumeric = address.all { it.isDigit() || it == '+' || it == ' ' || it == '-' }
        if (isNumeric) {
            // A number that normalizePhone cannot handle is refused here, though normalizeAddress
            // would keep its raw digits.
            return if (UssdPattern.normalizePhone(normalizeAddress(address)) == null) {
                "Use a number like 07XXXXXXXX, 01XXXXXXXX or +254XXXXXXXXX, or a sender ID."
            } else null
        }

        // Non-numeric: treat as an alphanumeric sender ID ("MY SHOP"); it must contain a letter.
        val senderIdOk = address.matches(Regex("^[A-Za-z0-9][A-Za-z0-9 ._&-]{1,14}$"))
        // "12.34" fits the pattern but has no letter, so it fails.
        if (!senderIdOk || address.none { it.isLetter() }) {
            return "Sender ID must be 2-15 letters or digits."
        }
        return null
    }
}
