package com.telnotro.app.sms

import com.telnotro.app.model.AuthorizedSender

/**
 * Pure intake decision for one inbound SMS: sender policy → parser → transaction dedup.
 */
object SmsIntake {

    /**
     * @param sender     originating address
     * @param body       message text
     * @param receivedAtMillis device receipt timestamp, copied onto the accepted payment
     * @param processMpesa when false, accepted messages are ignored
     * @param ledger     dedup ledger that claims the transaction code
     */
    fun evaluate(
        sender: String?,
        body: String?,
        receivedAtMillis: Long?,
        authorized: List<AuthorizedSender>,
        processMpesa: Boolean,
        ledger: ProcessedSmsLedger,
        parser: MpesaMessageParser = MpesaMessageParser(),
    ): SmsIntakeResult {
        // A null sender is handled as an empty string by both the policy and the parser.
        val s = sender.orEmpty()
        when (val decision = SmsPolicy.classify(s, body, authorized)) {
            is SmsDecision.Reject -> return SmsIntakeResult.Ignored(decision.reason)
            is SmsDecision.Accept -> {
                // This runs after the policy check, so messages from rejected senders report the
                // policy reason rather than this one.
                if (!processMpesa) {
                    return SmsIntakeResult.Ignored("M-PESA processing is switched off in Settings")
                }
                val payment = parser.parse(s, body.orEmpty())
                    ?: return SmsIntakeResult.Ignored("not a received-payment message")
                // For M-PESA messages the extracted code must be the body's leading
                // transaction code.
                if (decision.source == "MPESA" &&
                    payment.transactionCode != SmsPolicy.leadingTransactionCode(body)
                ) {
                    return SmsIntakeResult.Ignored(
                        "transaction code does not match the message's leading M-PESA code",
                    )
                }
                // The claim is the last check, so only a message that passed everything consumes
                // its code. The claim is synchronized, so of two deliveries with the same code one
                // is Accepted and one is Duplicate.
                if (!ledger.claim(ProcessedSmsLedger.txKey(payment.transactionCode))) {
                    return SmsIntakeResult.Duplicate(payment.transactionCode)
                }
                // Overwrites the parsed receipt time with the caller's value, which may be null.
                return SmsIntakeResult.Accepted(
                    payment = payment.copy(smsReceivedAtMillis = receivedAtMillis),
                    source = decision.source,
                )
            }
        }
    }
}
