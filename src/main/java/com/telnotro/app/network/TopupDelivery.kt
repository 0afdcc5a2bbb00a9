/*
 * Immutable value grouping a session id, transaction code, phone and offer id.
 */
package com.telnotro.app.network

data class TopupDelivery(
    val sessionId: String,
    val transactionCode: String,
    val phone: String,
    val offerId: String,
)
