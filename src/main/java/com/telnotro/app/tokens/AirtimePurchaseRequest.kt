/*
 * Pairs an amount with a recipient number and formats them as a USSD code string.
 */
package com.telnotro.app.tokens

data class AirtimePurchaseRequest(
    val amount: Int,
    val recipientNumber: String
) {
    fun ussdCode(): String = "*140*${amount}*${recipientNumber}#"
}
