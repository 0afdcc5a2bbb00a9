/*
 * Pairs a customer phone with the id of the offer to dial.
 */
package com.telnotro.app.features

data class QuickDialRequest(
    val customerPhone: String,
    val offerId: String
)
