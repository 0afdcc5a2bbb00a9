package com.telnotro.app.engage

/**
 * The states of an SMS engagement session.
 */
object EngageState {
    /**
     * Only DONE is terminal in EngageSessions.isLive. Every other state can be live.
     */
    const val OFFERED = "OFFERED"
    /** Awaiting the choice reply. */
    const val CHOICE = "CHOICE"
    /** Awaiting a top-up SMS. */
    const val TOPUP = "TOPUP"
    /** Awaiting a next-day send-time reply. */
    const val TIME = "TIME"
    /** Conversation finished. */
    const val DONE = "DONE"
}
