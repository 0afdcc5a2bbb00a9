/*
 * The phone's routes of the backend stand-in (see BackendStandIn.kt), authorised by the device
 * token: payment upload (BackendClient, which sends the token as Bearer), transaction details
 * (TransactionDetailsClient), execution orders and reports (SmartOfferExecutionClient,
 * DeviceExecutionCoordinator), auto top-up delivery (AutoTopupClient), remote control
 * (RemoteControl) and crash upload (CrashReports).
 */
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject

internal object DeviceRoutes {
    private fun order(user: User, id: String): JSONObject =
        user.orders.firstOrNull { it.optString("order_id") == id } ?: throw Fail(404, "This order does not exist.")

    private fun command(s: StandInState, device: Device, id: String): JSONObject =
        s.commands.firstOrNull { it.optString("id") == id && it.optString("device") == device.token }
            ?: throw Fail(404, "This command does not exist.")

    val routes = listOf(
        Route("POST", "/device/payments") { s, c -> ok(Ledger.postPayment(s, c.device(s), c.body)) },
        // Keeps each code's responses and confirmation, and shows them on its transaction row.
        Route("POST", "/live/transaction-details") { s, c ->
            val user = c.device(s).user
            val codes = JSONArray()
            for (item in c.body.optJSONArray("items")?.objects().orEmpty()) {
                val code = item.optString("transaction_code")
                if (code.isBlank()) continue
                s.details[code] = item.copy()
                codes.put(code)
                val row = user.transactions.firstOrNull { it.optString("provider_code").equals(code, ignoreCase = true) } ?: continue
                row.put("ussd_responses", JSONArray(item.optJSONArray("responses")?.objects().orEmpty().map {
                    JSONObject().put("", it.optLong("at")).put("label", it.optString("label")).put("text", it.optString("text")).put("key", it.optString("key"))
                }))
                item.optJSONObject("confirmation")?.let {
                    row.put("confirmation_sms", JSONObject().put("key", it.optString("key")).put("sender", it.optString("sender"))
                        .put("body", it.optString("body")).put("", it.optLong("at")))
                }
            }
            ok(JSONObject().put("codes", codes))
        },

        Route("GET", "/execution/orders/{id}") { s, c -> ok(order(c.account(s), c.params[0]).copy()) },
        Route("POST", "/execution/screen") { s, c ->
            order(c.device(s).user, c.str("order_id"))
            ok()
        },
        Route("POST", "/execution/state") { s, c ->
            val user = c.device(s).user
            val o = order(user, c.str("order_id"))
            val state = c.str("state").ifBlank { throw Fail(422, "state is required.") }
            s.executionStates += c.body.copy()
            val row = user.transactions.firstOrNull { it.optString("provider_code") == o.optString("transaction_code") }
            if (row != null) Ledger.applyState(user, row, state, c.str("evidence"), emptyList())
            else o.put("execution_state", state)
            ok()
        },
        Route("POST", "/execution/state-by-code") { s, c ->
            val user = c.device(s).user
            val code = c.str("transaction_code")
            val state = c.str("state").ifBlank { throw Fail(422, "state is required.") }
            s.executionStates += c.body.copy()
            val row = user.transactions.firstOrNull { it.optString("provider_code").equals(code, ignoreCase = true) }
                ?: throw Fail(404, "No transaction has this code.")
            Ledger.applyState(user, row, state, c.str("evidence"), c.body.optJSONArray("attempts")?.objects().orEmpty())
            ok()
        },
        // The next queued order for this phone, leaving out the ids in ?skip=a,b.
        Route("GET", "/execution-device/next") { s, c ->
            val skip = c.query["skip"].orEmpty().split(',').filter { it.isNotBlank() }.toSet()
            val next = c.device(s).user.orders.lastOrNull { it.optString("status") == "QUEUED" && it.optString("order_id") !in skip }
            next?.put("status", "DISPATCHED")?.put("execution_state", "DISPATCHED")
            ok(JSONObject().apply { next?.let { put("order", it.copy()) } })
        },

        Route("GET", "/auto-topup-device/ready") { s, c ->
            val ids = c.device(s).user.topups.filter { it.optString("status") == "TOPUP_RECEIVED" }.map { it.optString("id") }
            ok(JSONObject().put("sessions", JSONArray(ids)))
        },
        Route("POST", "/auto-topup-device/{id}/claim") { s, c -> ok(Ledger.claim(c.device(s).user, c.params[0])) },

        Route("POST", "/remote/device/heartbeat") { s, c ->
            val device = c.device(s)
            device.lastHeartbeat = c.body.copy()
            s.heartbeats += c.body.copy()
            ok()
        },
        Route("GET", "/remote/device/next") { s, c ->
            val device = c.device(s)
            val next = s.commands.firstOrNull { it.optString("device") == device.token && it.optString("status") == "QUEUED" }
            next?.put("status", "SENT")
            ok(JSONObject().apply {
                next?.let { put("command", JSONObject().put("id", it.optString("id")).put("type", it.optString("type")).put("params", it.optJSONObject("params"))) }
            })
        },
        Route("POST", "/remote/device/commands/{id}/ack") { s, c ->
            command(s, c.device(s), c.params[0]).put("status", c.str("status").ifBlank { "RECEIVED" })
            ok()
        },
        Route("POST", "/remote/device/commands/{id}/result") { s, c ->
            val cmd = command(s, c.device(s), c.params[0])
            cmd.put("status", c.str("status"))
            c.body.optJSONObject("result")?.let { cmd.put("result", it) }
            if (c.body.has("error")) cmd.put("error", c.str("error"))
            ok()
        },

        Route("POST", "/diagnostics/crash") { s, c ->
            c.device(s)
            if (c.body.optJSONArray("records") == null) throw Fail(422, "records is required.")
            s.crashes += c.body.copy()
            ok()
        },
    )
}
