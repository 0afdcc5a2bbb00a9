/*
 * Holds one order to execute: status, amount, offer details, purchase rule and optional route
 * configuration.
 */
package com.telnotro.app.network

import org.json.JSONObject

data class ExecutionOrder(
    val orderId: String,
    val status: String,
    val customerPhone: String?,
    val offerId: String?,
    val amount: Int,
    val offerName: String?,
    val product: String?,
    val validity: String?,
    val buyRule: String?,
    val routeConfig: JSONObject?,
)
