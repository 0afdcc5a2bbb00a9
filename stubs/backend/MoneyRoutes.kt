/*
 * The signed-in user's money routes of the backend stand-in (see BackendStandIn.kt): the
 * transaction feed and its edits (LiveTransactionClient), the dashboard summary and usage
 * (DashboardClient, UsageClient), live execution orders (ExecutionLiveClient), the token wallet,
 * promo codes, plan activation and verified token payments (TokenWalletClient,
 * VerifiedPaymentClient — unpaid unless a test hook paid), airtime orders (AirtimeBackendClient)
 * and the auto top-up page (AutoTopupClient).
 */
package stubs.backend

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object MoneyRoutes {
    private fun row(user: User, id: String): JSONObject =
        user.transactions.firstOrNull { it.optString("") == id } ?: throw Fail(404, "This transaction does not exist.")

    private fun since(user: User, millis: Long) = user.transactions.filter { (millisOf(it.optString("arrived_at")) ?: 0L) >= millis }

    private fun startOfDay(now: Long) = now - Math.floorMod(now, Ledger.DAY)

    val routes = listOf(
        Route("GET", "/live/transactions") { s, c ->
            val limit = c.query["limit"]?.toIntOrNull() ?: 100
            ok(JSONArray(c.user(s).transactions.take(limit).map { it.copy() }))
        },
        Route("GET", "/live/stats-rows") { s, c ->
            val days = c.query["days"]?.toIntOrNull() ?: 120
            ok(JSONArray(since(c.user(s), System.currentTimeMillis() - days * Ledger.DAY).map { it.copy() }))
        },
        Route("POST", "/live/transactions/delete") { s, c ->
            val user = c.user(s)
            val ids = c.body.optJSONArray("ids")?.strings().orEmpty().toSet()
            val codes = c.body.optJSONArray("provider_codes")?.strings().orEmpty().map { it.uppercase() }.toSet()
            val before = user.transactions.size
            user.transactions.removeAll { it.optString("") in ids || it.optString("provider_code").uppercase() in codes }
            ok(JSONObject().put("deleted", before - user.transactions.size))
        },
        Route("DELETE", "/live/transactions/{id}") { s, c ->
            val user = c.user(s)
            user.transactions.remove(row(user, c.params[0]))
            ok()
        },
        Route("PATCH", "/live/transactions/{id}") { s, c ->
            val r = row(c.user(s), c.params[0])
            for (k in listOf("status", "read_status", "retry_status")) if (c.body.has(k)) r.put(k, c.body.get(k))
            ok(r.copy())
        },

        Route("GET", "/dashboard/summary") { s, c ->
            val user = c.user(s)
            val now = System.currentTimeMillis()
            val today = since(user, startOfDay(now))
            fun count(vararg st: String) = today.count { it.optString("status").uppercase() in st }
            val week = since(user, now - 7 * Ledger.DAY).filter { it.optString("status") == "SUCCESSFUL" }
            val commission = week.sumOf { user.offers[it.optString("offer_id")]?.optDouble("commission", 0.0) ?: 0.0 }
            val balance = s.devices.values.filter { it.user === user }.mapNotNull { it.lastHeartbeat }
                .lastOrNull { it.has("airtime_balance") }?.optInt("airtime_balance") ?: 0
            val wallet = user.wallet()
            ok(JSONObject().put("successful_transactions", count("SUCCESSFUL")).put("failed_transactions", count("FAILED"))
                .put("pending_transactions", count("PENDING", "EXECUTING", "UNMATCHED"))
                .put("tokens_remaining", wallet.optInt("available_credits"))
                .put("daily_active", wallet.optBoolean("daily_active")).put("daily_expires_at", wallet.opt("daily_expires_at"))
                .put("monthly_active", wallet.optBoolean("monthly_active")).put("monthly_expires_at", wallet.opt("monthly_expires_at"))
                .put("airtime_used_today", user.usage.filter { (millisOf(it.optString("created_at")) ?: 0L) >= startOfDay(now) }.sumOf { it.optInt("amount") })
                .put("airtime_balance", balance).put("weekly_commission", commission.toInt()))
        },
        Route("GET", "/dashboard/usage") { s, c ->
            val user = c.user(s)
            val now = System.currentTimeMillis()
            val days = c.query["days"]?.toIntOrNull() ?: 30
            fun from(t: Long) = user.usage.filter { (millisOf(it.optString("created_at")) ?: 0L) >= t }
            val today = from(startOfDay(now))
            ok(JSONObject().put("today", JSONObject().put("airtime_used", today.sumOf { it.optInt("amount") })
                .put("tokens_used", today.sumOf { it.optInt("tokens_used") }).put("orders", today.size))
                .put("records", JSONArray(from(now - days * Ledger.DAY).map { it.copy() })))
        },
        Route("GET", "/execution-live/orders") { s, c ->
            val limit = c.query["limit"]?.toIntOrNull() ?: 50
            ok(JSONArray(c.user(s).orders.take(limit).map { o ->
                JSONObject().put("order_id", o.optString("order_id")).put("status", o.optString("status"))
                    .put("execution_state", o.optString("execution_state")).put("offer_name", o.optString("offer_name"))
                    .put("customer_phone", o.optString("customer_phone")).put("amount", o.optInt("amount"))
            }))
        },

        Route("GET", "/tokens/wallet") { s, c -> ok(c.user(s).wallet()) },
        Route("POST", "/tokens/promo") { s, c ->
            val user = c.user(s)
            val code = c.str("code").uppercase()
            val days = s.promoCodes[code] ?: throw Fail(400, "This promo code is not valid.")
            if (!user.usedPromos.add(code)) throw Fail(409, "You have already used this promo code.")
            user.dailyUntil = maxOf(System.currentTimeMillis(), user.dailyUntil) + days * Ledger.DAY
            ok(user.wallet().put("days", days))
        },
        // A plan is activated only from money the account has paid in (a test's fundWallet).
        Route("POST", "/tokens/activate") { s, c ->
            val user = c.user(s)
            val plan = c.str("plan")
            val price = Ledger.planPrices[plan] ?: throw Fail(422, "This plan is not sold.")
            if (c.body.optInt("amount") != price) throw Fail(422, "The amount does not match the plan.")
            if (user.funds < price) throw Fail(402, "Payment not received. Pay for the plan first.")
            user.funds -= price
            Ledger.applyPlan(user, plan)
            ok(user.wallet())
        },
        // Only a payment a test recorded as verified is matched to a plan, once.
        Route("POST", "/payments/verified/token") { s, c ->
            val user = c.user(s)
            val code = c.str("provider_code").uppercase()
            s.routedPayments[code]?.let { return@Route ok(it.copy().put("duplicate", true)) }
            val paid = s.verifiedPayments[code]
            val amount = c.body.optInt("amount")
            val plan = Ledger.planPrices.entries.firstOrNull { it.value == amount }?.key
            if (paid == null || paid != amount || plan == null) {
                return@Route ok(JSONObject().put("matched", false).put("status", "UNPAID").put("duplicate", false))
            }
            Ledger.applyPlan(user, plan)
            val routed = JSONObject().put("matched", true).put("plan", plan).put("purchase_id", UUID.randomUUID().toString())
                .put("status", "ACTIVATED").put("duplicate", false)
            s.routedPayments[code] = routed
            ok(routed.copy())
        },

        Route("POST", "/airtime/orders") { s, c ->
            val user = c.user(s)
            val amount = c.body.optInt("amount")
            val recipient = c.str("recipient_number")
            if (amount <= 0 || recipient.isBlank()) throw Fail(422, "Amount and recipient number are required.")
            val id = UUID.randomUUID().toString()
            val order = JSONObject().put("", id).put("status", "PENDING").put("amount", amount).put("recipient_number", recipient)
            user.airtime[id] = order
            ok(order.copy())
        },
        Route("POST", "/airtime/orders/{id}/result") { s, c ->
            val order = c.user(s).airtime[c.params[0]] ?: throw Fail(404, "This airtime order does not exist.")
            order.put("status", c.str("status")).put("carrier_message", c.str("carrier_message"))
            ok(order.copy())
        },

        Route("GET", "/auto-topup") { s, c -> ok(Ledger.topupPage(c.user(s))) },
        Route("PUT", "/auto-topup/settings") { s, c ->
            val user = c.user(s)
            user.autoTopup = c.body.optBoolean("enabled")
            ok(Ledger.topupPage(user))
        },
        Route("POST", "/auto-topup/{id}/offer") { s, c ->
            val user = c.user(s)
            Ledger.chooseOffer(user, c.params[0], c.str("offer_id"))
            ok(Ledger.topupPage(user))
        },
        Route("POST", "/auto-topup/{id}/cancel") { s, c ->
            val user = c.user(s)
            Ledger.cancel(user, c.params[0])
            ok(Ledger.topupPage(user))
        },
    )
}
