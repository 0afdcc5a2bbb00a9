package com.telnotro.app.utils

/** A resolved USSD plan: the original and full codes, the prepared first dial string and the menu steps. */
data class ResolvedUssd(
    val original: String,
    val fullCode: String,
    val initialDialString: String,
    val steps: List<String>,
    val phoneStepIndex: Int = -1,
)
