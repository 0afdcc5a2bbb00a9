/*
 * Turns a USSD response reporting an earlier recommendation into a failure message that names the
 * customer.
 */
package com.telnotro.app.transactions

import com.telnotro.app.execution.ExpressChain

object RecommendationMessage {
    fun build(customer: String): String =
        "Recommendation failed. The customer $customer has already been recommended. " +
            "Kindly recommend to another customer.\n\nThank you"

    fun forResponse(response: String?, customerPhone: String?): String? {
        if (response.isNullOrBlank() || !ExpressChain.recommended.containsMatchIn(response)) return null
        // A blank phone falls back to the first number matched in the response; if neither yields
        // a number, the result is null.
        val customer = customerPhone?.trim()?.ifBlank { null }
            ?: Regex("""(?:\+?254|0)[17]\d{8}""").find(response)?.value
            ?: return null
        return build(customer)
    }
}
