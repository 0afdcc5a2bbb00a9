package com.telnotro.app.utils

/**
 * Result of validating a regex pattern template.
 *
 * Pure data — constructing it touches no Android or UI types.
 */
sealed class PatternValidation {
    /**
     * A pattern can be Valid with or without a placeholder; hasPlaceholder records which.
     */
    data class Valid(val pattern: String, val hasPlaceholder: Boolean) : PatternValidation()
    data class Invalid(val reason: String) : PatternValidation()
}
