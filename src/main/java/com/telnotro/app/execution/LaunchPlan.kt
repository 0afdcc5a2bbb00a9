package com.telnotro.app.execution

import org.json.JSONObject

/**
 * What to do when an order arrives: dial a USSD code, or report why the order can't be routed.
 */
sealed class LaunchPlan {
    /** USSD string to dial, with an optional route configuration. */
    data class Ready(val ussdCode: String, val routeConfig: JSONObject?) : LaunchPlan()
    /** Cannot route this order — carries the reason. */
    data class Blocked(val reason: String) : LaunchPlan()
}
