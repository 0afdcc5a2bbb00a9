/*
 * Holds one order's identifiers, customer phone, amount and current execution state.
 */
package com.telnotro.app.execution

data class FulfillmentOrder(
    val orderId: String,
    val customerPhone: String,
    val offerId: String,
    val amount: Int,
    val state: ExecutionState
)
