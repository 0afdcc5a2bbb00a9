package com.telnotro.app.execution

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * The tokens purchase is a single code: `*140*<amount>*<receiver>#`,
 * amount first, then the token line.
 */
object TokenPayment {

    /**
     * With this receiver, code(50) gives "*140*50*0700000000#".
     */
    const val RECEIVER = "0700000000"

    /** `*140*` first, then amount, then the token line. */
    fun code(amount: Int): String = "*140*$amount*$RECEIVER#"

    // Wording in a carrier reply that reports the transfer as made.
    private val transferred = Regex(
        "transferred|you have sent|has been sent|credited|successful|success",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Used only to choose the failure message. Any match, even a bare "recharge", gives the top-up
     * advice.
     */
    private val lowBalance = Regex(
        "insufficient|not enough|inadequate|" +
            "(do not|don't|dont) have enough|too low|low (airtime |account )?balance|" +
            "balance (is )?(too )?low|" +
            "(top|topup|recharge)[ -]?up|recharge|" +
            "exceeds? (your )?(account )?balance|(not|no) (sufficient|enough) (airtime|funds|balance)",
        RegexOption.IGNORE_CASE,
    )

    class PaymentException(message: String) : IllegalStateException(message)

    /**
     * Whether the dialler's outcome means the purchase went through.
     */
    fun accepted(o: UssdOutcome): Boolean = when (o) {
        is UssdOutcome.Success -> true
        // An unrecognized reply counts only when its text reports the transfer.
        is UssdOutcome.Unverified ->
            !o.detail.startsWith("Unrecognized reply") || transferred.containsMatchIn(o.response)
        // An unexpected menu counts only when its text reports the transfer.
        is UssdOutcome.Failed -> o.reason == UssdFailureReason.UNEXPECTED_MENU &&
            transferred.containsMatchIn(o.response)
    }

    /**
     * Empty or unmatched carrier text falls back to the generic "Try again.".
     */
    fun failureMessage(carrierText: String): String =
        if (lowBalance.containsMatchIn(carrierText)) "Top up your line with airtime and try again."
        else "Try again."
}
