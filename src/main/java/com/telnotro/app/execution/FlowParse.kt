package com.telnotro.app.execution

/** Result of parsing a route's flow. */
sealed class FlowParse {
    object None : FlowParse()                 // no flow configured
    /**
     * Kept apart from None, so an unconfigured route isn't reported as malformed.
     */
    data class Ok(val steps: List<FlowStep>) : FlowParse()
    data class Bad(val reason: String) : FlowParse()   // malformed flow, with the reason
}
