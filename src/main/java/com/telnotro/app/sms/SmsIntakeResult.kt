package com.telnotro.app.sms

/**
 * Result of routing one message through the pipeline.
 */
sealed class SmsIntakeResult {
    /** The message was accepted as a payment from the given source. */
    data class Accepted(val payment: ParsedPayment, val source: String) : SmsIntakeResult()

    /** A payment with this transaction code is already stored. */
    data class Duplicate(val transactionCode: String) : SmsIntakeResult()

    /** The message was not accepted; [reason] says why. */
    data class Ignored(val reason: String) : SmsIntakeResult()
}
