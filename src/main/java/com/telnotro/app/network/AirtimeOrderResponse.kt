/*
 * Holds the order fields that createOrder reads from the JSON reply.
 */
package com.telnotro.app.network

data class AirtimeOrderResponse(
    val id: String,
    val status: String,
    val amount: Int,
    val recipientNumber: String,
)
