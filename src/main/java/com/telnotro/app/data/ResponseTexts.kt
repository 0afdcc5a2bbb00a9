package com.telnotro.app.data

import com.telnotro.app.execution.UssdOutcome
import com.telnotro.app.utils.ExpressUssd

/** What [ResponseLog] stores for a USSD outcome. */
object ResponseTexts {
    /** The carrier text to log: the outcome's evidence, or blank when the carrier sent nothing. */
    fun of(outcome: UssdOutcome): String = if (outcome.response.isBlank()) "" else ExpressUssd.evidenceOf(outcome)

    /** The entry's kind: [base] with "|S" for a success, "|F" for a failure, else [base] alone. */
    fun kind(base: String, outcome: UssdOutcome?): String = when (outcome) {
        is UssdOutcome.Success -> "$base|S"
        is UssdOutcome.Failed -> "$base|F"
        else -> base
    }
}
