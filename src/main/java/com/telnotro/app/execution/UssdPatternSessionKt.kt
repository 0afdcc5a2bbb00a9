@file:JvmName("UssdPatternSessionKt")

package com.telnotro.app.execution

/** Carrier acceptance wording; a reply containing it counts as success. */
val ACCEPTED_FOR_PROCESSING = Regex("thank you", RegexOption.IGNORE_CASE)

/**
 * Explanation for an Unverified outcome when the final reply matches no success, pending or
 * failure wording.
 */
const val UNRECOGNIZED =
    "Unrecognized reply: the carrier's last message says neither success nor failure. Check the SMS before dialing again"
