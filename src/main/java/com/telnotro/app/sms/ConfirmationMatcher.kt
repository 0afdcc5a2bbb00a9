package com.telnotro.app.sms

import kotlin.math.abs

/**
 * Decides which unmatched payment, if any, an inbound SMS confirms.
 *
 * A wrong match marks a payment as confirmed that was never paid, so the bar is
 * deliberately high: ambiguity is rejected rather than bet on.
 */
object ConfirmationMatcher {

    /** How long a pending payment stays matchable when no response time is known. */
    const val DEFAULT_WINDOW_MS = 15 * 60_000L

    const val RECENT_MS = 5 * 60_000L

    /** How far before a candidate's start an SMS may still land and be credited to it. */
    const val LEAD_MS = 60_000L

    /** How long after the last response the window stays open. */
    const val AFTER_MS = 10 * 60_000L

    /** How long after the recipient's last response a message naming no one may be credited. */
    const val NAMELESS_MS = 3 * 60_000L

    /**
     * End of the matchable window: measured from the later of the start and the
     * last response, if there was one.
     */
    fun windowEnd(startMs: Long, lastResponseMs: Long?): Long {
        // Example: start 1_000_000 with no response gives 1_900_000; with a response at 1_200_000
        // it gives 1_800_000, and an earlier response is measured from start.
        val from = lastResponseMs?.let { maxOf(it, startMs) } ?: startMs
        return from + if (lastResponseMs != null) AFTER_MS else DEFAULT_WINDOW_MS
    }

    private fun mentionsPhone(body: String, phone: String?): Boolean {
        // Only the last nine digits are compared, so local, 254 and +254 forms of one number
        // agree; shorter numbers never match.
        val tail = phone?.filter { it.isDigit() }?.takeLast(9) ?: return false
        if (tail.length < 9) return false
        // Spaces and hyphens are dropped so "0712 345-678" still matches.
        val spaceless = body.replace(Regex("""[\s-]"""), "")
        // Tail 712345678 gives 0712345678, 254712345678 or 712345678; the lookarounds reject
        // matches inside a longer digit run.
        return listOf("0$tail", "254$tail", tail).any { form ->
            Regex("""(?<!\d)${Regex.escape(form)}(?!\d)""").containsMatchIn(spaceless)
        }
    }

    /**
     * A number with its middle hidden by `*`, `x`, `#` or `.`, showing the first and
     * last three digits of the candidate's number.
     */
    private fun mentionsMaskedPhone(body: String, phone: String?): Boolean {
        val tail = phone?.filter { it.isDigit() }?.takeLast(9) ?: return false
        if (tail.length < 9) return false
        val head = tail.take(3)
        val last = tail.takeLast(3)
        // With tail 712345678, "0712***678" matches: head 712, two to six mask characters, then
        // 678.
        return Regex("""(?<!\d)(?:0|254|\+254)?\s?${head}[*xX#.]{2,6}\d{0,3}${last}(?!\d)""")
            .containsMatchIn(body)
    }

    /** A masked number that shows only the last three digits of the candidate's number. */
    private fun mentionsTailOnly(body: String, phone: String?): Boolean {
        val digits = phone?.filter { it.isDigit() } ?: return false
        if (digits.length < 9) return false
        val last = digits.takeLast(9).takeLast(3)
        return Regex("""(?<!\d)(?:0|254|\+254)?[*xX#.]{3,7}$last(?!\d)""").containsMatchIn(body)
    }

    /**
     * Commas are stripped and decimals ignored, so "KSh 1,500.00" reads as 1500.
     */
    private fun mentionsAmount(body: String, amounts: Set<Int>): Boolean =
        Regex("""(?i)(?:ksh|kes)\.?\s*([0-9][0-9,]*)(?:\.\d+)?""").findAll(body).any { m ->
            (m.groupValues[1].replace(",", "").toIntOrNull() ?: return@any false) in amounts
        }

    private val anyNumber = Regex("""(?<!\d)(?:\+?254|0)?[17]\d{8}(?!\d)""")
    private val anyMasked = Regex("""(?<!\d)(?:0|254|\+254)?\s?\d{0,3}[*xX#]{2,7}\d{2,4}(?!\d)""")

    /** Does the text point at ANY specific person? Spacing in a number must not defeat it. */
    fun namesSomeone(body: String): Boolean {
        val spaceless = body.replace(Regex("""[\s-]"""), "")
        return anyNumber.containsMatchIn(spaceless) || anyMasked.containsMatchIn(body)
    }

    fun match(body: String, smsAtMs: Long, candidates: List<ConfirmationCandidate>): String? {
        data class Hit(val code: String, val score: Int, val gap: Long)

        val hits = ArrayList<Hit>()
        for (c in candidates) {
            /**
             * The window runs from LEAD_MS before start up to end, both bounds inclusive.
             */
            if (smsAtMs < c.startMs - LEAD_MS || smsAtMs > c.endMs) continue
            /**
             * Codes shorter than eight characters are ignored so a short code can't match by
             * chance.
             */
            val byCode = c.code.length >= 8 &&
                body.contains(c.code, ignoreCase = true)
            val byPhone = mentionsPhone(body, c.phone) || mentionsMaskedPhone(body, c.phone)
            val byAmount = mentionsAmount(body, c.amounts)
            // An amount on its own only counts when the tail of the candidate's number is shown too.
            if (byCode || byPhone || (byAmount && mentionsTailOnly(body, c.phone))) {
                // A code alone (3) outranks phone plus amount (2).
                val score = (if (byCode) 3 else 0) + (if (byPhone) 1 else 0) + (if (byAmount) 1 else 0)
                // The gap is measured to the window end, not the start.
                hits.add(Hit(c.code, score, abs(smsAtMs - c.endMs)))
            }
        }
        if (hits.isEmpty()) {
            // A message naming a different person is never credited.
            if (namesSomeone(body)) return null
            // Otherwise credit it only to the single candidate whose recipient
            // responded just before, whose window is still open, and whose amount
            // matches if the text names any money.
            val recipient = candidates.filter {
                val responded = it.lastResponseMs ?: return@filter false
                smsAtMs >= responded - LEAD_MS &&
                    smsAtMs <= responded + NAMELESS_MS &&
                    smsAtMs <= it.endMs &&
                    (money.find(body) == null || mentionsAmount(body, it.amounts))
            }
            // Zero or several qualifying candidates both give null.
            return recipient.singleOrNull()?.code
        }
        // Strongest signal wins; ties go to the tighter time.
        val best = hits.maxWithOrNull(compareBy<Hit> { it.score }.thenBy { -it.gap })!!
        // A genuine tie is genuine ambiguity — stay silent rather than guess.
        return if (hits.count { it.score == best.score && it.gap == best.gap } > 1) null else best.code
    }

    /**
     * Same pattern as in mentionsAmount; here it only tests whether any amount appears.
     */
    private val money = Regex("""(?i)(?:ksh|kes)\.?\s*([0-9][0-9,]*)(?:\.\d+)?""")
}
