/*
 * One row of the live execution list, built by ExecutionLiveClient.
 */
package com.telnotro.app.network

data class LiveExecutionRow(
    val orderId: String,
    val status: String,
    val executionState: String,
    val offerName: String?,
    val customerPhone: String?,
    val amount: Int,
)
