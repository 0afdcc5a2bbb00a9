/*
 * Checks a USSD code of the form *segment*...# and turns it into a first dial string plus
 * follow-up replies for one recipient. resolve runs validate first, calls the injected phone
 * normalizer only when there is a placeholder segment, then splits the trimmed pattern again and
 * puts the normalized number in place of the placeholder. normalizePhone is the default
 * normalizer, and resolveSim picks a SIM slot without using the pattern.
 */
package com.telnotro.app.utils

/**
 * Validates and resolves Telnotro USSD patterns.
 *
 * Canonical placeholder: PH. Legacy "pn" is accepted; BH is rejected.
 */
object UssdPattern {
    const val PLACEHOLDER = "PH"

    /**
     * Only the legacy form ignores case; the canonical PH must match exactly, so "ph" fails as an
     * invalid segment.
     */
    private val legacyPlaceholder = Regex("^pn$", RegexOption.IGNORE_CASE)
    private val segment = Regex("^[0-9]+$")

    private fun isPlaceholder(s: String): Boolean =
        s == PLACEHOLDER || legacyPlaceholder.matches(s)

    fun validate(raw: String?): PatternValidation {
        // Null and all-whitespace input both become empty here and are rejected, and the trimmed
        // text is what Valid carries.
        val pattern = raw?.trim().orEmpty()
        if (pattern.isEmpty()) return PatternValidation.Invalid("USSD pattern is empty")
        if (!pattern.startsWith("*")) return PatternValidation.Invalid("USSD pattern must start with *")
        if (!pattern.endsWith("#")) return PatternValidation.Invalid("USSD pattern must end with #")

        // Only one star and one hash are stripped, so "**1#" leaves "*1", which splits into an
        // empty first segment and fails below.
        val inner = pattern.removePrefix("*").removeSuffix("#")
        if (inner.contains('#')) return PatternValidation.Invalid("USSD pattern has # before the end")
        if (inner.isEmpty()) return PatternValidation.Invalid("USSD pattern has no service code")

        val parts = inner.split("*")
        if (parts.any { it.isEmpty() }) return PatternValidation.Invalid("USSD pattern has an empty segment")

        var placeholderCount = 0
        parts.forEachIndexed { index, p ->
            if (p.equals("BH", ignoreCase = true)) {
                return PatternValidation.Invalid("BH is not a valid placeholder; use $PLACEHOLDER")
            }
            when {
                isPlaceholder(p) -> {
                    // Keeping the placeholder out of index 0 means resolve never puts the phone
                    // into the initial dial string.
                    if (index == 0) return PatternValidation.Invalid("Placeholder cannot be the service code")
                    placeholderCount++
                }
                p.matches(segment) -> Unit
                else -> return PatternValidation.Invalid("Invalid segment '$p'; only digits or $PLACEHOLDER are allowed")
            }
        }
        if (placeholderCount > 1) return PatternValidation.Invalid("Only one $PLACEHOLDER placeholder is allowed")
        return PatternValidation.Valid(pattern, placeholderCount == 1)
    }

    fun normalizePhone(raw: String?): String? {
        var p = raw.orEmpty().filter { it.isDigit() }
        // Example: "+254 712 345 678" keeps the digits "254712345678", loses "254", leaves
        // "712345678" and returns "0712345678". Any other length, or a 0 still in front, gives
        // null.
        if (p.startsWith("00")) p = p.drop(2)
        if (p.startsWith("254")) p = p.drop(3)
        if (p.startsWith("0")) p = p.drop(1)
        return if (p.length == 9 && p[0] != '0') "0$p" else null
    }

    /** Resolves [pattern] for [recipientPhone]; the normalizer is injectable. */
    fun resolve(
        pattern: String?,
        recipientPhone: String?,
        normalize: (String?) -> String? = ::normalizePhone,
    ): Result<ResolvedUssd> {
        val validation = validate(pattern)
        if (validation is PatternValidation.Invalid) {
            return Result.failure(IllegalArgumentException(validation.reason))
        }
        val valid = validation as PatternValidation.Valid
        // The normalizer runs only for patterns with a placeholder, so without one recipientPhone
        // is ignored, even when it is null.
        val phone = if (valid.hasPlaceholder) {
            normalize(recipientPhone)
                ?: return Result.failure(IllegalArgumentException("Recipient number is invalid"))
        } else {
            ""
        }
        val inner = valid.pattern.removePrefix("*").removeSuffix("#")
        val rawParts = inner.split("*")
        val resolvedParts = rawParts.map { if (isPlaceholder(it)) phone else it }
        // Example: "*180*5*PH*1#" gives initial "*180#", steps [5, 0712345678, 1] and
        // phoneStepIndex 1; without PH the index is -1.
        return Result.success(
            ResolvedUssd(
                original = valid.pattern,
                fullCode = "*" + resolvedParts.joinToString("*") + "#",
                initialDialString = "*${resolvedParts.first()}#",
                steps = resolvedParts.drop(1),
                phoneStepIndex = rawParts.indexOfFirst { isPlaceholder(it) }.let { if (it > 0) it - 1 else -1 },
            ),
        )
    }

    /**
     * SIM to use (1-based slot id): the offer's slot when [bothSims] is set and the slot is 1 or 2,
     * else the settings slot when it is 1 or 2, else slot 1.
     */
    fun resolveSim(offerDialingSim: Int, settingsSim: Int, bothSims: Boolean = true): Int =
        if (bothSims && (offerDialingSim == 1 || offerDialingSim == 2)) {
            // Example: offer 2, settings 1 and bothSims true give 2. With bothSims false they give
            // 1, and offer 3 with settings 0 also gives 1.
            offerDialingSim
        } else if (settingsSim == 1 || settingsSim == 2) {
            settingsSim
        } else {
            1
        }
}
