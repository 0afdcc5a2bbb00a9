package com.telnotro.app.execution

/** One USSD carrier session: turns successive screens into a next action. */
interface UssdScreenSession {
    /**
     * Index of the next step to send; messages show it plus one as a 1-based step.
     */
    val stepIndex: Int
    /** Decide the next action for the current screen text. */
    fun onScreen(raw: String): UssdAction
    /** The poll timed out. */
    fun onTimeout(): UssdOutcome
    /** The dialog disappeared before a verdict. */
    fun onSessionEnded(): UssdOutcome
}
