package com.telnotro.app.execution

/**
 * One step of an on-device USSD flow.
 */
sealed class FlowStep {
    // Key press / code to send as-is.
    data class Key(val value: String) : FlowStep()

    // Menu list: which row matches this label.
    // optional aliases: alternate visible labels when the carrier wording differs.
    data class Menu(
        val label: String,
        val moreIfMissing: Boolean = false,
        val fallbackNumber: String? = null,
        val declineIfConfirm: Boolean = false,
        val ifMissingGoto: Int? = null,
        val aliases: List<String> = emptyList()
    ) : FlowStep()

    /**
     * more defaults to false, so only flows that set it get paging behaviour.
     */
    data class Offer(val label: String, val more: Boolean = false) : FlowStep() // list row: match [label]
    object Phone : FlowStep()                       // customer phone number step
    /**
     * Confirmation is required unless a flow marks it optional.
     */
    data class Confirm(val label: String, val optional: Boolean = false) : FlowStep() // confirmation button
    data class Goto(val index: Int) : FlowStep()    // jump to step N
    object End : FlowStep()                         // flow complete
}
