package com.telnotro.app.engage

import com.telnotro.app.network.OfferDto

/**
 * What a qualifying visit should trigger. Pure data — no UI / Android types.
 */
sealed class EngageAction {
    /** Nothing to do. */
    object None : EngageAction()

    /** Schedule for the given hour and minute. */
    data class Schedule(val hour: Int, val minute: Int) : EngageAction()

    /** Start timing for the given phone number. */
    data class StartTime(val phone: String) : EngageAction()

    /** Present one specific offer, with whether access is [authorized]. */
    data class Request(val offer: OfferDto, val authorized: Boolean) : EngageAction()
}
