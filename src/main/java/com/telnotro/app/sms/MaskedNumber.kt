package com.telnotro.app.sms

import com.telnotro.app.utils.UssdPattern

/**
 * Resolves a masked recipient number ("0712****78") in an M-PESA message to
 * the exact number that was paid, using numbers already known on the device.
 *
 * No guessing: if more than one known number could fit, nothing is picked
 * automatically and the caller has to decide.
 *
 * KNOWN GAP: only known candidates can be matched. A payment to a number
 * that is not among the candidates can never auto-resolve this way.
 */
object MaskedNumber {
    /**
     * Fewer visible positions than this is too little to safely distinguish
     * one number from another, so below this we don't auto-resolve no matter
     * what.
     */
    const val MIN_KNOWN = 6

    /**
     * A full (unmasked) Kenyan mobile number in an SMS body, written in
     * +254, 254 or local 0 form. Masked numbers don't match.
     */
    private val fullNumber =
        Regex("(?<!\\d)(?:\\+?254|0)[17]\\d{8}(?!\\d)")

    /**
     * The 10-character local template of a raw masked token, with every
     * hidden position as "*", e.g. "+254712****78" -> "0712****78".
     * Returns null if the input isn't a recognisable masked mobile number,
     * if fewer than [MIN_KNOWN] positions are visible, or if nothing is
     * masked at all.
     */
    fun pattern(raw: String?): String? {
        var s = (raw ?: "").trim().replace(" ", "").replace("-", "")
        if (s.startsWith("+")) s = s.drop(1)
        // Worked example: "+254712****78" loses "+", then "254" becomes "0", giving "0712****78",
        // which is 10 characters.
        if (s.startsWith("254")) s = "0" + s.drop(3)

        // '#', 'X' and 'x' are treated as mask characters alongside '*';
        // any other character is kept and rejected by the shape check below.
        val built = buildString {
            for (c in s) append(if (c == '#' || c == '*' || c == 'X' || c == 'x') '*' else c)
        }

        // Must be a 10-character local number starting with 0, made only of
        // digits and "*".
        if (built.length != 10 || built[0] != '0') return null
        if (!built.all { it.isDigit() || it == '*' }) return null
        // need >= MIN_KNOWN visible positions to be meaningfully unique;
        // a fully visible number is not a mask at all.
        val visible = built.count { it != '*' }
        // "0712****78" has 6 visible positions, exactly MIN_KNOWN, so it passes; "0712*****8" has
        // 5 and is refused.
        if (visible == 10 || visible < MIN_KNOWN) return null

        return built
    }

    /**
     * True if [number] (any number format - local, +254, 254)
     * could be the unmasked version of [pattern]. Every visible position
     * must agree; "*" positions accept anything.
     */
    fun matches(pattern: String, number: String?): Boolean {
        val candidate = UssdPattern.normalizePhone(number) ?: return false
        // A pattern is always 10 characters, so only a 10-character normalized form can ever
        // match.
        if (pattern.length != candidate.length) return false
        for (i in pattern.indices) {
            val p = pattern[i]
            if (p == '*') continue
            if (p != candidate[i]) return false
        }
        return true
    }

    data class Candidate(val number: String, val labels: List<String>)

    /** Lowercased word-ish tokens ("Mary Wanjiku" -> [mary, wanjiku]).
     *  We strip every non-letter run rather than splitting on spaces,
     *  otherwise a name holding a bare number survives intact as one token
     *  and lets a digit-only value "match" a name that was never a name at
     *  all. Tokens shorter than 3 letters are dropped. */
    private fun nameTokens(name: String?): Set<String> {
        /**
         * Example: "Mary-Jo 0712" gives [mary]; "jo" is too short and the digits are not letters.
         */
        return (name ?: "").lowercase()
            .split(Regex("[^a-z]+"))
            .filter { it.length >= 3 }
            .toSet()
    }

    /**
     * Picks the one real number the [pattern] could stand for, or null if
     * it can't be determined safely. Resolves when exactly one number
     * matches, or when exactly one of the matching numbers has a label
     * sharing a name token with [customerName]. Otherwise null.
     * Never auto-picks an ambiguous match.
     */
    fun resolve(
        pattern: String,
        customerName: String?,
        candidates: List<Candidate>,
    ): String? {
        // Numbers are compared after normalization, so one number listed as "+254…" and as "07…"
        // counts once and does not make the match ambiguous.
        val matching = candidates.mapNotNull { c ->
            val n = UssdPattern.normalizePhone(c.number) ?: return@mapNotNull null
            if (matches(pattern, n)) Pair(n, c.labels) else null
        }.map { it.first }.distinct()

        if (matching.size == 1) return matching[0]
        if (matching.isEmpty()) return null
        // Ambiguous (2+) - try the customer-name tiebreak.
        val tokens = nameTokens(customerName)
        // Without a name token of 3 or more letters, there is nothing to break the tie, so it
        // stays unresolved.
        if (tokens.isEmpty()) return null
        // This filters the candidate list again so that every entry's labels for a matching number
        // count. If two different numbers both share a token with the name, the result stays null.
        val byName = candidates.filter { c ->
            val n = UssdPattern.normalizePhone(c.number) ?: return@filter false
            if (!matches(pattern, n)) return@filter false
            c.labels.any { tokens.intersect(nameTokens(it)).isNotEmpty() }
        }.map { UssdPattern.normalizePhone(it.number)!! }.distinct()
        return if (byName.size == 1) byName[0] else null
    }

    /**
     * Finds full phone numbers written in an SMS body. These skip the mask
     * entirely when a message names the number that was paid in full.
     */
    fun numbersIn(text: String?): List<String> {
        // Digits split by a single space or dash are joined first, so a
        // number written in groups still reads as one. Joining is only ever
        // done between two digits.
        val joined = (text ?: "").replace(Regex("(?<=\\d)[ -](?=\\d)"), "")
        // The lookarounds stop a match inside a longer digit run. "0712 345 678" is joined to
        // "0712345678" first.
        return fullNumber.findAll(joined)
            .mapNotNull { UssdPattern.normalizePhone(it.value) }
            .toList().distinct()
    }

    /**
     * Any run of 9 to 12 digits in [text] (after joining digits split by a
     * space or dash) that normalizes to a phone number.
     *
     * Looser than [numbersIn], so it can turn up numbers that are not
     * phones; it is meant for candidates to pick from, not to settle
     * anything on its own.
     */
    fun numbersHiddenIn(text: String?): List<String> {
        val joined = (text ?: "").replace(Regex("(?<=\\d)[ -](?=\\d)"), "")
        // There is no digit boundary here, so a run longer than 12 digits is matched from its
        // start and the leftover counts only if it has 9 or more digits.
        return Regex("\\d{9,12}").findAll(joined)
            .mapNotNull { UssdPattern.normalizePhone(it.value) }
            .toList().distinct()
    }
}
