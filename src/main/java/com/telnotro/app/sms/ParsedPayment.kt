package com.telnotro.app.sms

/**
 * A transaction parsed out of a payment message.
 *
 * rawMessage and sender are non-null here.
 */
data class ParsedPayment(
    val transactionCode: String,
    val amount: Int,
    val customerPhone: String?,
    val normalizedPhone: String? = null,
    val customerName: String?,
    val sender: String,
    val paymentType: String = "MPESA",
    val isIncoming: Boolean = true,
    val rawMessage: String,
    val transactionTime: String? = null,
    val isPhoneMasked: Boolean = false,
    val errorReason: String? = null,
    val smsReceivedAtMillis: Long? = null,
    // Capture timestamp string.
    val arrivedAt: String? = null,
    // Paybill account number.
    val accountNumber: String? = null,
)
