/*
 * Resolves a template through UssdPattern.resolve and keeps only the dial string and steps. Any
 * failure becomes null and drops the reason.
 */
package com.telnotro.app.utils

object UssdTemplateParser {
    fun parse(template: String, recipientPhone: String): UssdStepSequence? {
        val resolved = UssdPattern.resolve(template, recipientPhone).getOrNull() ?: return null
        return UssdStepSequence(
            initialDialString = resolved.initialDialString,
            steps = resolved.steps,
        )
    }
}
