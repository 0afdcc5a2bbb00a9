/*
 * Result of RemoteDial.plan: a matched offer with the cleaned number, or a refusal reason.
 */
package com.telnotro.app.execution

import com.telnotro.app.network.OfferDto

sealed class RemoteDialPlan {
    data class Ready(val offer: OfferDto, val phone: String) : RemoteDialPlan()
    data class Refused(val reason: String) : RemoteDialPlan()
}
