package com.telnotro.app.sms

/**
 * Outcome of the sender policy check for one SMS: accepted with its source, or
 * rejected with a reason.
 */
sealed class SmsDecision {
    /**
     * SmsIntake gives the source "MPESA" an extra leading-code check, and a Reject's reason
     * becomes the Ignored text.
     */
    data class Accept(val source: String) : SmsDecision()
    data class Reject(val reason: String) : SmsDecision()
}
