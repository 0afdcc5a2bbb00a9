package com.telnotro.app.execution

/** What the state machine wants the runner to do next. */
sealed class UssdAction {
    data class Send(val value: String, val stepIndex: Int) : UssdAction()
    object Wait : UssdAction()
    /**
     * Carries the final outcome for the run.
     */
    data class Done(val outcome: UssdOutcome) : UssdAction()
}
