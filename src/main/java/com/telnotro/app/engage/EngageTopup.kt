package com.telnotro.app.engage

import com.telnotro.app.utils.UssdPattern

/**
 * Top-up SMS detection. Accepts one top-up keyword AND one succeeded keyword, rejects
 * M-PESA / sent-to / paid-to / withdraw / cost / bundle / ` data `, and extracts
 * `(?:Ksh|KES) <amount>` plus the top-up recipient `+254/0[17]\d{8}`, normalized.
 */
object EngageTopup {
    private val kw = Regex("""(?i)airtime|top.?up|recharge|credit""")
    private val done = Regex("""(?i)received|topped up|recharged|credited|successful""")
    private val reject = Regex("""(?i)m-?pesa|sent to|paid to|withdraw|transaction cost|bundle|\bdata\b""")
    private val amt = Regex("""(?i)(?:ksh|kes)\.?\s*([0-9][0-9,]*)(?:\.\d+)?""")
    private val phoneRe = Regex("""(?:\+?254|0)[17]\d{8}""")

    /** The top-up `{amount, phone}` or null for non-matches / rejected messages. */
    fun parse(body: String): Topup? {
        // All three checks must pass before any amount is read: a top-up word, a success word, and
        // none of the reject words.
        if (!kw.containsMatchIn(body)) return null
        if (!done.containsMatchIn(body)) return null
        if (reject.containsMatchIn(body)) return null
        // Only the first Ksh/KES amount counts. Commas are stripped and decimals dropped, so "KES
        // 1,050.50" gives 1050. An amount too large for Int gives null.
        val amount = amt.find(body)?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull() ?: return null
        if (amount <= 0) return null
        // A missing phone leaves phone null but still returns the top-up. A leading "+" is removed
        // before normalizing.
        val raw = phoneRe.find(body)?.value?.filter { it.isDigit() }
        val phone = raw?.let { UssdPattern.normalizePhone(it) }
        return Topup(amount, phone)
    }
}
