/*
 * Holds one chain attempt's number, offer name, price, state and evidence.
 */
package com.telnotro.app.network

data class ChainAttemptDto(
    val attempt: Int,
    val offerName: String?,
    val price: Int?,
    val state: String,
    val evidence: String?,
)
