/*
 * Turns an incoming M-PESA SMS into a ParsedPayment, or returns null for outgoing wording or when
 * no transaction code or amount is found. parse runs the steps in order: it rejects outgoing
 * messages, takes the transaction code and the amount, then uses a PayBill account or a phone
 * number as the destination. Only an unmasked phone gets normalized. It then reads the transaction
 * time and scans for a customer name. The regexes are built once per instance and are the only
 * state shared across calls.
 */
package com.telnotro.app.sms

import com.telnotro.app.utils.TransactionTime
import com.telnotro.app.utils.UssdPattern

class MpesaMessageParser {
    /**
     * Each match yields its first non-blank group, and parse keeps only a value mixing letters and
     * digits, so a ten-letter word such as "CONFIRMED1"-free "RECEIVEDXX" is passed over.
     */
    private val codeRegex = Regex("\\b([A-Z0-9]{10})\\b|\\b([A-Z]{2,5}[0-9A-Z]{6,})\\b")
    /**
     * The currency may come before the number ("KSh1,250.00") or after it ("1,250.00 KES"), and
     * the two alternatives fill different groups.
     */
    private val amountRegex =
        Regex("(?i)(?:KSh|KES)\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)|([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*(?:KSh|KES)")
    private val phoneOrMaskedRegex =
        Regex("\\b(0[1-9][0-9*]{8,11}|254[1-9][0-9*]{8,11}|\\+254[1-9][0-9*]{8,11}|[0-9*]{3,}\\*{2,}[0-9*]{2,})\\b")
    private val dateTimeRegex =
        Regex("(?i)(?:on|at)?\\s*([0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4})\\s+(?:at)?\\s*([0-9]{1,2}:[0-9]{2}\\s*(?:AM|PM)?)")

    fun parse(sender: String, message: String): ParsedPayment? {
        val msgLower = message.lowercase()
        // Outgoing payments are not parsed.
        if (msgLower.contains("sent to") || (msgLower.contains("paid to") && !msgLower.contains("received"))) {
            return null
        }

        val code = codeRegex
            .findAll(message)
            .mapNotNull { match -> match.groupValues.drop(1).firstOrNull { it.isNotBlank() } }
            .firstOrNull { candidate -> candidate.any(Char::isLetter) && candidate.any(Char::isDigit) }
            ?: return null

        val amountRaw = amountRegex
            .find(message)
            ?.groupValues
            ?.drop(1)
            ?.firstOrNull { it.isNotBlank() }
            ?: return null
        // Commas are stripped and any fraction is truncated, so "1,250.75" becomes 1250.
        val amount = amountRaw.replace(",", "").toDoubleOrNull()?.toInt() ?: return null

        // A PayBill account, when present, is kept verbatim as the
        // destination instead of a phone number.
        val account = PayBillAccount.find(message)
        val idHint = when {
            account != null -> account.destination
            else -> extractPhone(message)
        }
        // Only a phone can count as masked; a PayBill destination is never flagged, even if it
        // contains "*".
        val masked = account == null && idHint?.contains("*") == true
        val normalizedPhone = if (masked || idHint == null) null else normalizePhoneNumber(idHint).first

        val txDate = extractDateTime(message)

        var clientName: String? = null
        val fromToken = listOf("received from", "from", "by")
        // The first token that yields a usable name wins, and later tokens are tried only when a
        // token gives none.
        for (token in fromToken) {
            val start = message.indexOf(token, ignoreCase = true)
            if (start != -1) {
                val remainder = message.substring(start + token.length).trim()
                val parts = remainder.split(Regex("\\s+"))
                val nameParts = mutableListOf<String>()
                for (p in parts) {
                    val clean = p.trim(',', '.', '-', ';')
                    // Digits, masked tokens and stop words are skipped before a name starts and
                    // end it once started, so "from JOHN DOE 0712345678 on" gives "JOHN DOE".
                    if (clean.contains("*") || clean.matches(Regex("^[0-9+]+$")) || clean.equals("on", true) || clean.equals("at", true) || clean.equals("balance", true) || clean.equals("new", true) || clean.equals("m-pesa", true) || clean.equals("mpesa", true)) {
                        if (nameParts.isNotEmpty()) break
                    } else {
                        nameParts.add(clean)
                    }
                }
                if (nameParts.isNotEmpty()) {
                    clientName = nameParts.joinToString(" ").trim()
                    // A one-character name or one made only of digits, "+" or "*" is dropped, and
                    // the next token is tried.
                    if (clientName!!.length >= 2 && !clientName.matches(Regex("^[0-9+*]+$"))) {
                        break
                    } else {
                        clientName = null
                    }
                }
            }
        }

        return ParsedPayment(
            transactionCode = code,
            amount = amount,
            customerPhone = idHint,
            normalizedPhone = normalizedPhone,
            customerName = clientName,
            sender = sender,
            paymentType = "MPESA",
            isIncoming = true,
            rawMessage = message,
            transactionTime = txDate,
            isPhoneMasked = masked,
            accountNumber = account?.raw,
        )
    }

    private fun extractPhone(message: String): String? {
        if (message.isBlank()) return null
        // Every character other than a digit or "+" becomes a space, so only whole digit runs are
        // tested below.
        val digitsAndPlus = message.replace(Regex("[^0-9+]"), " ")
        val tokens = digitsAndPlus.split(Regex("\\s+"))
        for (token in tokens) {
            val clean = token.trim()
            if (clean.matches(Regex("^0[1-9]\\d{8}$"))) {
                return clean
            }
            if (clean.matches(Regex("^\\+?254[1-9]\\d{8}$"))) {
                val digits = clean.removePrefix("+").removePrefix("254")
                return "0$digits"
            }
        }
        // This fallback reads the original text and catches a nine-digit body with an optional
        // prefix, then rewrites it to the local 0 form.
        val matchDigits = Regex("\\b(?:254|\\+254|0)?([1-9]\\d{8})\\b").find(message)
        if (matchDigits != null) {
            val digits = matchDigits.groupValues[1]
            if (digits.length == 9) {
                return "0$digits"
            }
        }
        // As a last resort this may return a masked token such as "0712****78" unchanged.
        return phoneOrMaskedRegex.find(message)?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() }
    }

    private fun extractDateTime(message: String): String? =
        TransactionTime.fromSmsBody(message)?.let(TransactionTime::toIsoUtc)

    /**
     * Returns exactly one non-null side: either the local number, or a message saying why there is
     * none.
     */
    fun normalizePhoneNumber(rawAccountNum: String): Pair<String?, String?> {
        val trimmed = rawAccountNum.trim()
        if (trimmed.isBlank() || trimmed.contains("*")) {
            return null to "Account/Recipient Number is masked or empty"
        }
        val local = UssdPattern.normalizePhone(trimmed) ?: return null to "Not a usable mobile number: $trimmed"
        return local to null
    }
}
