/*
 * Holds the recipient number for airtime purchases, with a default value.
 */
package com.telnotro.app.tokens

data class AirtimePurchaseConfig(
    val recipientNumber: String = "0700000000",
    val ussdTemplate: String = "*140*{amount}*0700000000#"
)
