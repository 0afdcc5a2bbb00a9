/*
 * One transaction: phone, amount, payment type, status and timestamp, with optional customer name
 * and offer.
 */
package com.telnotro.app.model

data class Transaction(
    val id: String,
    val customerName: String?,
    val phone: String,
    val amount: Int,
    val paymentType: PaymentType,
    val status: TransactionStatus,
    val offerId: String?,
    val timestamp: Long
)
