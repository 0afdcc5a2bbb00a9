/*
 * Builds USSD purchase codes by pairing a requested amount with the configured recipient number,
 * through AirtimePurchaseRequest.
 */
package com.telnotro.app.tokens

class AirtimeTokenService(
    private val config: AirtimePurchaseConfig = AirtimePurchaseConfig()
) {
    fun buildPurchaseCode(amount: Int): String {
        // Zero or negative amounts throw IllegalArgumentException before any code is built.
        require(amount > 0) { "Airtime amount must be greater than zero" }
        return AirtimePurchaseRequest(
            amount = amount,
            recipientNumber = config.recipientNumber
        ).ussdCode()
    }

    fun recipient(): String = config.recipientNumber
}
