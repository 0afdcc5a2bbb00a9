/*
 * Validates a remote purchase request against the offers synced to the phone, and turns a recorded
 * transaction row into a reply. plan yields Ready with the offer and the cleaned number, or
 * Refused with a message. outcome maps the row, the transaction code and the confirmation into a
 * RemoteOutcome.
 */
package com.telnotro.app.execution

import com.telnotro.app.network.OfferDto
import org.json.JSONObject

object RemoteDial {
    // Safaricom numbers: 07XXXXXXXX or 2547XXXXXXXX, after spaces, dashes
    // and plus signs are removed.
    private val PHONE = Regex("^07\\d{8}$|^2547\\d{8}$")

    // Checks a remote purchase request against the offers on the phone.
    fun plan(params: JSONObject, offers: List<OfferDto>): RemoteDialPlan {
        val id = params.optString("offer_id")
        // A missing phone becomes "", which fails the regex below; for example, "+254 712-345-678"
        // becomes "254712345678" and matches.
        val phone = params.optString("phone").filterNot { it.isWhitespace() || it == '-' || it == '+' }
        if (id.isBlank()) return RemoteDialPlan.Refused("Choose an offer")
        if (!PHONE.matches(phone)) return RemoteDialPlan.Refused("Enter a valid Safaricom number")
        // Ids must match exactly, and the first match wins.
        val offer = offers.firstOrNull { it.id == id }
            ?: return RemoteDialPlan.Refused(
                "This offer is not on the phone yet. Open the app so it can sync, then try again",
            )
        // The offer needs status exactly "Available" and active true.
        if (offer.status != "Available" || !offer.active) {
            return RemoteDialPlan.Refused("This offer is disabled")
        }
        return RemoteDialPlan.Ready(offer, phone)
    }

    // Builds the reply for a recorded transaction; blank fields are left out.
    fun outcome(row: JSONObject?, code: String, confirmation: String?): RemoteOutcome {
        if (row == null) {
            return RemoteOutcome(
                status = "FAILED",
                error = "The phone did not record this transaction",
            )
        }
        // A missing status reports PENDING, and a missing amount becomes 0.
        val result: MutableMap<String, Any> = mutableMapOf(
            "transaction_code" to code,
            "transaction_status" to row.optString("status", "PENDING"),
            "offer_name" to row.optString("offer_name"),
            "customer_phone" to row.optString("customer_phone"),
            "amount" to row.optInt("amount"),
        )
        row.optString("ussd_response").takeIf { it.isNotBlank() }
            ?.let { result["ussd_response"] = it }
        row.optString("failure_reason").takeIf { it.isNotBlank() }
            ?.let { result["failure_reason"] = it }
        confirmation?.takeIf { it.isNotBlank() }?.let { result["confirmation"] = it }
        // The reply is SUCCESSFUL even for a failed transaction; the transaction's own state is in
        // transaction_status.
        return RemoteOutcome(status = "SUCCESSFUL", result = result)
    }
}
