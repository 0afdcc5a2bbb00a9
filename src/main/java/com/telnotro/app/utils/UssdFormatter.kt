package com.telnotro.app.utils

/**
 * Ensures a pattern is terminated with `#` before it is resolved.
 */
object UssdFormatter {

    /**
     * Normalize a raw USSD pattern for dialing.
     *
     * Trims whitespace, appends a trailing `#` if missing, and resolves it via [UssdPattern]
     * with [recipientPhone].
     *
     * @param template raw USSD pattern, e.g. "*180*1*1*10*PH" or "*180*1*1*10*PH#"; null is treated as empty
     * @param recipientPhone raw phone string
     */
    fun resolve(template: String?, recipientPhone: String?): Result<ResolvedUssd> {
        val trimmed = template?.trim() ?: ""

        // Only a non-empty pattern gets a "#": an empty one stays empty rather than becoming a
        // lone "#", and "*180*1#" is left as is, not doubled.
        val terminated = if (trimmed.isNotEmpty() && !trimmed.endsWith("#")) {
            "$trimmed#"
        } else {
            trimmed
        }

        return UssdPattern.resolve(terminated, recipientPhone)
    }

    /** True if the pattern is valid and contains a placeholder. */
    fun hasPlaceholder(template: String): Boolean {
        // The pattern is trimmed here too, so padded input validates the same way it does in
        // resolve.
        val validation = UssdPattern.validate(template.trim())
        return validation is PatternValidation.Valid && validation.hasPlaceholder
    }
}
