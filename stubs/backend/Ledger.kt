/*
 * The money side of the backend stand-in (see BackendStandIn.kt): turns a posted payment into a
 * transaction row (matched to an offer by price, queued as an execution order, or left
 * UNMATCHED and watched by auto top-up), applies reported execution states to rows, orders and
 * top-up sessions, and charges one token per successful request from the account's plan or
 * credits (none unless a test hook put them there).
 */
package stubs.backend

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object Ledger {
    const val DAY = 24 * 60 * 60 * 1000L
    private val finalStates = setOf("SUCCESSFUL", "FAILED", "CANCELLED")

    /** Plan id -> price, and what each plan gives. */
    val planPrices = linkedMapOf("daily" to 30, "7days" to 180, "1month" to 700, "150ussd" to 25, "300ussd" to 50, "600ussd" to 100)

    fun applyPlan(user: User, plan: String) {
        val now = System.currentTimeMillis()
        when (plan) {
            "daily" -> user.dailyUntil = maxOf(now, user.dailyUntil) + DAY
            "7days" -> user.dailyUntil = maxOf(now, user.dailyUntil) + 7 * DAY
            "1month" -> user.monthlyUntil = maxOf(now, user.monthlyUntil) + 30 * DAY
            else -> user.credits += plan.removeSuffix("ussd").toInt()
        }
    }

    /** Records a payment posted by [device]; answers the row (marked duplicate when seen before). */
    fun postPayment(s: StandInState, device: Device, body: JSONObject): JSONObject {
        s.payments += body.copy()
        val user = device.user
        val code = body.optString("transaction_code").trim()
        if (code.isBlank()) throw Fail(422, "transaction_code is required.")
        val amount = body.optInt("amount")
        if (amount <= 0) throw Fail(422, "amount must be greater than zero.")
        user.transactions.firstOrNull { it.optString("provider_code").equals(code, ignoreCase = true) }
            ?.let { return it.copy().put("duplicate", true) }
        val now = System.currentTimeMillis()
        val offer = user.offers.values.firstOrNull { it.optBoolean("active", true) && it.optInt("price") == amount }
        val phone = body.optString("phone").takeIf { !body.isNull("phone") && it.isNotBlank() }
        val row = JSONObject().put("", UUID.randomUUID().toString()).put("provider_code", code)
            .put("payment_type", body.optString("payment_type", "MPESA")).put("amount", amount)
            .put("status", if (offer == null) "UNMATCHED" else "PENDING")
            .put("customer_name", body.optString("customer_name").takeIf { !body.isNull("customer_name") && it.isNotBlank() })
            .put("customer_phone", phone)
            .put("offer_name", offer?.optString("name")).put("offer_code", offer?.optString("code"))
            .put("offer_id", offer?.optString(""))
            .put("received_at", body.optString("transaction_time").takeIf { it.isNotBlank() } ?: iso(now))
            .put("arrived_at", iso(now))
            .put("ussd_code", offer?.let { it.optString("ussd_pattern").ifBlank { it.optString("code") } })
            .put("ussd_pattern", offer?.optString("ussd_pattern")?.takeIf { it.isNotBlank() })
            .put("failure_reason", if (offer == null) "No offer at this price" else null)
            .put("attempt_count", 0).put("response_history", JSONArray())
            .put("mpesa_message", body.optString("raw_message").takeIf { it.isNotBlank() })
            .put("retry_status", "RETRY_AVAILABLE").put("read_status", false).put("attempts", JSONArray())
        user.transactions.add(0, row)
        val localState = body.optString("local_state").trim()
        when {
            offer == null -> watchTopup(user, row)
            localState.isNotBlank() -> applyState(user, row, localState, body.optString("local_evidence"),
                body.optJSONArray("local_attempts")?.objects().orEmpty())
            else -> user.orders.add(0, JSONObject().put("order_id", UUID.randomUUID().toString()).put("status", "QUEUED")
                .put("execution_state", "QUEUED").put("transaction_code", code).put("customer_phone", phone)
                .put("offer_id", offer.optString("")).put("amount", amount).put("offer_name", offer.optString("name"))
                .put("product", offer.optString("product")).put("validity", offer.optString("validity"))
                .put("buy_rule", offer.optString("buy_rule"))
                .apply { offer.optJSONObject("route_config")?.let { put("route_config", it) } })
        }
        return row.copy()
    }

    /** Applies a reported [state] to the row, its order and any top-up session it delivers. */
    fun applyState(user: User, row: JSONObject, state: String, evidence: String, attempts: List<JSONObject>) {
        row.put("status", state)
        if (evidence.isNotBlank()) row.put("response_history", (row.optJSONArray("response_history") ?: JSONArray()).put(evidence))
        if (state == "FAILED") row.put("failure_reason", evidence.ifBlank { "The request failed." })
        if (attempts.isNotEmpty()) {
            row.put("attempts", JSONArray(attempts.mapIndexed { i, a ->
                JSONObject().put("attempt", i + 1).put("offer_name", a.optString("name").ifBlank { a.optString("offer_name") }.ifBlank { null })
                    .put("price", if (a.has("price")) a.optInt("price") else null).put("state", a.optString("state"))
                    .put("evidence", a.optString("evidence").ifBlank { null })
            }))
            row.put("attempt_count", attempts.size)
            attempts.lastOrNull { it.optString("state") == "SUCCESSFUL" }?.let { w ->
                row.put("final_offer_name", w.optString("name").ifBlank { w.optString("offer_name") }).put("final_offer_price", w.optInt("price"))
            }
        } else {
            row.put("attempt_count", maxOf(1, row.optInt("attempt_count")))
        }
        val code = row.optString("provider_code")
        user.orders.filter { it.optString("transaction_code") == code }.forEach { o ->
            o.put("execution_state", state)
            if (state in finalStates) o.put("status", state)
        }
        if (state == "SUCCESSFUL" && !row.has("token_source")) charge(user, row)
        user.topups.filter { it.optString("reference") == code && it.optString("status") == "DELIVERING" }.forEach { t ->
            if (state in finalStates) {
                t.put("status", if (state == "SUCCESSFUL") "DELIVERED" else "FAILED")
                    .put("status_label", if (state == "SUCCESSFUL") "Delivered" else "Not delivered")
                    .put("completed_at", iso(System.currentTimeMillis()))
                    .put("delivery_response", evidence.ifBlank { null })
            }
        }
    }

    /** One token per successful request: a plan covers it, else a credit, else nothing is left. */
    private fun charge(user: User, row: JSONObject) {
        val source = when {
            user.monthlyActive() -> "MONTHLY_PLAN"
            user.dailyActive() -> "DAILY_PLAN"
            user.credits > 0 -> "CREDIT".also { user.credits-- }
            else -> "NONE"
        }
        row.put("token_source", source)
        user.usage.add(0, JSONObject().put("order_id", row.optString("")).put("offer_name", row.optString("final_offer_name").ifBlank { row.optString("offer_name") })
            .put("amount", row.optInt("final_offer_price").takeIf { it > 0 } ?: row.optInt("amount"))
            .put("tokens_used", if (source == "CREDIT") 1 else 0).put("token_source", source)
            .put("created_at", iso(System.currentTimeMillis())))
    }

    // ───── Auto top-up ─────

    private val closed = setOf("DELIVERED", "FAILED", "CANCELLED")

    /** An unmatched payment tops up an open session for the same phone, or opens a new one. */
    private fun watchTopup(user: User, row: JSONObject) {
        if (!user.autoTopup) return
        val phone = row.optString("customer_phone")
        val amount = row.optInt("amount")
        val code = row.optString("provider_code")
        val open = user.topups.firstOrNull { it.optString("phone") == phone && it.optString("status") == "AWAITING_TOPUP" }
        if (open != null) {
            open.put("topup_amount", open.optInt("topup_amount") + amount)
                .put("combined_amount", open.optInt("combined_amount") + amount)
            open.optJSONArray("topup_references")!!.put(code)
            recompute(open)
            return
        }
        user.topups.add(0, JSONObject().put("id", UUID.randomUUID().toString()).put("reference", code).put("phone", phone)
            .put("original_amount", amount).put("status", "UNMATCHED_PAYMENT").put("status_label", "Choose an offer")
            .put("combined_amount", amount).put("excess_amount", 0).put("topup_amount", 0)
            .put("topup_references", JSONArray()).put("received_at", row.optString("arrived_at")))
    }

    /** Compares what the customer paid with the chosen offer's price. */
    private fun recompute(t: JSONObject) {
        val price = t.optInt("offer_price")
        val paid = t.optInt("combined_amount")
        if (paid >= price) {
            t.put("status", "TOPUP_RECEIVED").put("status_label", "Ready to deliver").put("remaining", 0).put("excess_amount", paid - price)
        } else {
            t.put("status", "AWAITING_TOPUP").put("status_label", "Waiting for KES ${price - paid} more").put("remaining", price - paid)
                .put("excess_amount", 0)
        }
    }

    fun topupPage(user: User): JSONObject {
        val (history, watching) = user.topups.partition { it.optString("status") in closed }
        return JSONObject().put("enabled", user.autoTopup).put("watching_count", watching.size)
            .put("completed_count", history.count { it.optString("status") == "DELIVERED" })
            .put("watching", JSONArray(watching.map { it.copy() })).put("history", JSONArray(history.map { it.copy() }))
    }

    fun topup(user: User, id: String): JSONObject =
        user.topups.firstOrNull { it.optString("id") == id } ?: throw Fail(404, "This top-up does not exist.")

    fun chooseOffer(user: User, id: String, offerId: String) {
        val t = topup(user, id)
        if (t.optString("status") !in setOf("UNMATCHED_PAYMENT", "AWAITING_TOPUP")) throw Fail(409, "An offer can no longer be chosen for this top-up.")
        val offer = user.offers[offerId] ?: throw Fail(404, "This offer does not exist.")
        t.put("offer_id", offerId).put("offer_name", offer.optString("name")).put("offer_price", offer.optInt("price"))
        recompute(t)
    }

    fun cancel(user: User, id: String) {
        val t = topup(user, id)
        if (t.optString("status") !in setOf("UNMATCHED_PAYMENT", "AWAITING_TOPUP", "TOPUP_RECEIVED")) throw Fail(409, "This top-up can no longer be cancelled.")
        t.put("status", "CANCELLED").put("status_label", "Cancelled").put("completed_at", iso(System.currentTimeMillis()))
    }

    fun claim(user: User, id: String): JSONObject {
        val t = topup(user, id)
        if (t.optString("status") != "TOPUP_RECEIVED") throw Fail(409, "This top-up is not ready.")
        t.put("status", "DELIVERING").put("status_label", "Delivering")
        return JSONObject().put("session_id", id).put("transaction_code", t.optString("reference"))
            .put("phone", t.optString("phone")).put("offer_id", t.optString("offer_id"))
    }
}
