package com.telnotro.app.utils

import org.json.JSONObject

/**
 * The expected browse path through the carrier's USSD menu, plus the
 * labels of the final choices (category, offer and payment).
 *
 * [match] returns ONE option or refuses, so an ambiguous screen is never
 * answered with a guess.
 */
class UssdMenuPlan(
    /** Dial code the pattern is expected to start with, or null if not configured. */
    val startCode: String?,
    /** Choice taken at each visited screen: (option number, label). */
    private val path: List<Pair<String, String>>,
    /** Label of the offer to choose. Null if unset. */
    val offerLabel: String?,
    /** Label of the payment method to choose. Null if unset. */
    val paymentLabel: String? = null,
    /** Label of the category the offer sits in, e.g. "Data Bundles". Null if unset. */
    val categoryLabel: String? = null,
) {
    /**
     * The configured final labels, in order: category, offer, payment.
     */
    val finalLabels: List<String>
        get() = listOfNotNull(categoryLabel, offerLabel, paymentLabel)

    /**
     * The label configured for step [index] when its option is [value], or null otherwise.
     */
    fun labelForStep(index: Int, value: String): String? =
        path.getOrNull(index)?.takeIf { it.first == value }?.second

    /**
     * Checks that [resolved] agrees with the configured start code and path.
     *
     * @return a description of the first mismatch, or null if everything agrees
     */
    fun check(resolved: ResolvedUssd): String? {
        if (startCode != null && resolved.initialDialString != startCode) {
            return "Offer pattern starts with ${resolved.initialDialString} but the configured " +
                "starting code is $startCode"
        }
        // Only the configured steps are checked, so extra resolved steps pass. A shorter resolved
        // list reports 'null' for the missing step.
        path.forEachIndexed { i, (option, label) ->
            val step = i + 1
            if (resolved.steps.getOrNull(i) != option) {
                return "Pattern step $step is '${resolved.steps.getOrNull(i)}' but '$label' is " +
                    "configured as option $option"
            }
        }
        return null
    }

    /**
     * Find [label] among the [options], strictly: the WHOLE normalized label,
     * or, failing that, its tokens. "1GB Till 5 Local" must not be found
     * inside "11GB Till 5 Local".
     */
    fun match(label: String, options: List<UssdMenuOption>): MenuMatch {
        val want = normalize(label)
        // An empty normalized label, e.g. one made only of punctuation, would be found at index 0
        // of every option, and want.first() in containsWhole would throw.
        if (want.isEmpty()) return MenuMatch.NotShown

        // Both sides are normalized, so "1 GB 24 Hours" and "1GB 24h" compare as "1gb24h".
        val whole = options.filter { containsWhole(normalize(it.text), want) }
        when (whole.size) {
            0 -> Unit // fall through to token matching
            1 -> return MenuMatch.Found(whole[0])
            else -> {
                // Several whole-label hits: a single exact label wins.
                val exact = whole.filter { normalize(it.text) == want }
                // Only an exact normalized match breaks a tie. Otherwise all whole hits come back
                // as Ambiguous, never the first one.
                return if (exact.size == 1) MenuMatch.Found(exact[0]) else MenuMatch.Ambiguous(whole)
            }
        }
        return matchByTokens(label, options)
    }

    /**
     * Match by the label's tokens, but ONLY when a token contains a digit;
     * a number is the product's identity.
     */
    private fun matchByTokens(label: String, options: List<UssdMenuOption>): MenuMatch {
        val want = tokens(label)
        // Words alone, e.g. "Airtime", are never matched by tokens. They can only match as a whole
        // label.
        if (want.none { token -> token.any { it.isDigit() } }) return MenuMatch.NotShown

        // A superset, not an equality: screen labels may add extra words.
        val found = options.filter { tokens(it.text).containsAll(want) }
        return when (found.size) {
            0 -> MenuMatch.NotShown
            1 -> MenuMatch.Found(found[0])
            else -> {
                // Several supersets are resolved only by a token set equal to the label's own.
                // Otherwise the result is Ambiguous.
                val unique = found.filter { tokens(it.text) == want }
                if (unique.size == 1) MenuMatch.Found(unique[0]) else MenuMatch.Ambiguous(found)
            }
        }
    }

    /**
     * Whether [want] appears in [text] without being the tail of a longer
     * number (preceded by a digit or a dot) when it starts with a digit.
     */
    private fun containsWhole(text: String, want: String): Boolean {
        var at = text.indexOf(want)
        while (at >= 0) {
            val before = text.getOrNull(at - 1)
            // With want "1gb" and text "11gbtill5local", the hit at index 1 follows a '1' and is
            // skipped. "5gb" inside "0.5gb" follows a '.' and is skipped too.
            if (want.first().isDigit() && before != null && (before.isDigit() || before == '.')) {
                // Searching again from at + 1 still finds a later, properly bounded occurrence of
                // the same label.
                at = text.indexOf(want, at + 1)
                continue
            }
            return true
        }
        return false
    }

    companion object {
        /** Payment label used when an offer label is configured but no payment label. */
        const val DEFAULT_PAYMENT_LABEL = "Airtime"

        /** Words that add no meaning when comparing labels. */
        private val fillers = setOf(
            "till", "until", "ksh", "kes", "for", "valid", "at", "and", "the",
            "plus", "bundle", "bundles", "data", "offer", "of",
        )

        /** Empty plan: no start code, no path and no labels. */
        val NONE = UssdMenuPlan(
            startCode = null,
            path = emptyList(),
            offerLabel = null,
            paymentLabel = null,
            categoryLabel = null,
        )

        /**
         * Lowercases [s], shortens hour and day words to "h" and "d" and drops
         * everything but letters, digits and dots.
         */
        fun normalize(s: String): String =
            s.lowercase()
                .replace(Regex("(?<![a-z])(hours|hour|hrs|hr)(?![a-z])"), "h")
                .replace(Regex("(?<![a-z])(days|day)(?![a-z])"), "d")
                .replace(Regex("[^a-z0-9.]"), "")

        /**
         * Splits [s] into normalized tokens: amounts are joined to their units,
         * whole multiples of 24 hours become days, and filler words are dropped.
         */
        fun tokens(s: String): Set<String> =
            s.lowercase()
                .replace(Regex("(?<=\\d),(?=\\d{3})"), "") // thousands separators, e.g. "1,000SMS"
                .replace(",", " ")
                .replace("+", " ")
                .replace("@", " ")
                .replace(Regex("(\\d+(?:\\.\\d+)?)\\s*(gb|mb|kb)\\b"), "$1$2")
                .replace(Regex("(\\d+)\\s*(sms|smses|messages?)\\b"), "$1sms")
                .replace(Regex("(\\d+)\\s*(minutes|minute|mins|min)\\b"), "$1min")
                .replace(Regex("(\\d+)\\s*(hours|hour|hrs|hr|h)\\b")) { duration ->
                    val hours = duration.groupValues[1].toInt()
                    // "48 hours" becomes "2d", "36hrs" stays "36h", and "0h" stays "0h" because of
                    // the hours > 0 check.
                    if (hours % 24 == 0 && hours > 0) "${hours / 24}d" else "${hours}h"
                }
                .replace(Regex("(\\d+)\\s*(days|day|d)\\b"), "$1d")
                .replace(Regex("\\b(a|one)\\s+(day)\\b"), "1d")
                .replace(Regex("\\bdaily\\b"), "1d")
                .let { Regex("\\d+(?:\\.\\d+)?[a-z]*|[a-z]+").findAll(it) }
                .map { it.value }
                .filter { it !in fillers }
                .toSet()

        /**
         * Matches "2. Data", "3) Data", "4: Data" and "5 - Data" on each line. The lazy label and
         * trailing \s* drop surrounding spaces.
         */
        private val optionLine = Regex("""(?m)^\s*(\d+)\s*[.):\-]\s*(\S.*?)\s*$""")

        /** Reads "number. label" lines from a screen. */
        fun parseOptions(screen: String): List<UssdMenuOption> =
            optionLine.findAll(screen).map { UssdMenuOption(it.groupValues[1], it.groupValues[2]) }.toList()

        /**
         * Builds a plan from its JSON configuration; returns [NONE] for null.
         */
        fun fromJson(config: JSONObject?): UssdMenuPlan {
            if (config == null) return NONE
            val path = buildList {
                // A missing "path" gives an empty path, and entries that are not objects are
                // skipped.
                val array = config.optJSONArray("path") ?: return@buildList
                for (i in 0 until array.length()) {
                    val step = array.optJSONObject(i) ?: continue
                    add(step.optString("option") to step.optString("label"))
                }
            }
            return UssdMenuPlan(
                startCode = config.optString("start_code").ifBlank { null },
                path = path.filter { it.first.isNotBlank() && it.second.isNotBlank() },
                offerLabel = config.optString("offer_label").takeIf { it.isNotBlank() },
                // Falls back to DEFAULT_PAYMENT_LABEL when an offer label is configured.
                paymentLabel = config.optString("payment_label").takeIf { it.isNotBlank() }
                    ?: config.optString("offer_label").takeIf { it.isNotBlank() }?.let { DEFAULT_PAYMENT_LABEL },
                categoryLabel = config.optString("category_label").takeIf { it.isNotBlank() },
            )
        }
    }
}
