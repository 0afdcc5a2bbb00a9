/*
 * Holds a first USSD dial string and the replies sent after it.
 */
package com.telnotro.app.utils

data class UssdStepSequence(
    val initialDialString: String,
    val steps: List<String>,
)
