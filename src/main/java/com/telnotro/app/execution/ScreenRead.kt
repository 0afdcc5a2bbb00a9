package com.telnotro.app.execution

/**
 * The 3-state truth read from the dialog window after dialling:
 *  - [Reply]   — a non-echo text (e.g. an error).
 *  - [Sent]    — echo seen, no reply.
 *  - [NotSent] — echo never seen.
 */
sealed class ScreenRead {
    /**
     * Only Reply carries text. Sent and NotSent are singletons.
     */
    data class Reply(val text: String) : ScreenRead()
    object Sent : ScreenRead()
    object NotSent : ScreenRead()
}
