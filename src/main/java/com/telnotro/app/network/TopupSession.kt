/*
 * Holds one top-up session and derives from its status which actions are allowed. Cancelling is
 * allowed wherever choosing an offer is, plus TOPUP_RECEIVED.
 */
package com.telnotro.app.network

data class TopupSession(
    val id: String,
    val reference: String,
    val phone: String,
    val originalAmount: Int,
    val offerId: String?,
    val offerName: String?,
    val offerPrice: Int?,
    val status: String,
    val statusLabel: String,
    val combined: Int,
    val excess: Int,
    val remaining: Int?,
    val topupAmount: Int,
    val topupReferences: List<String>,
    val receivedAt: String?,
    val completedAt: String?,
    val response: String?,
) {
    /**
     * The match is exact and case-sensitive, so any other status, including an empty one, gives
     * false.
     */
    val canChooseOffer: Boolean
        get() = status == "UNMATCHED_PAYMENT" || status == "AWAITING_TOPUP"

    val canCancel: Boolean
        get() = canChooseOffer || status == "TOPUP_RECEIVED"
}
