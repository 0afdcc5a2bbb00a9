/*
 * Synchronous HTTP client for the execution endpoints, so each call blocks the calling thread.
 * getOrder sends the session token as a Bearer header when one is set. It throws on a non-2xx
 * reply and parses the JSON reply into an ExecutionOrder. The report methods all go through
 * postDevice, which authenticates with X-Device-Token and turns any outcome into a Boolean.
 * reportStateByCode adds retries with pauses on top of postDevice.
 */
package com.telnotro.app.network

import com.telnotro.app.execution.ChainAttempt
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the execution endpoints: loads orders and reports screen and state.
 */
class SmartOfferExecutionClient(
    private val baseUrl: String,
    private val sessionToken: String? = null,
    private val deviceToken: String? = null,
) {
    private val client = OkHttpClient()
    private val json = "application/json".toMediaType()

    fun getOrder(orderId: String): ExecutionOrder {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/execution/orders/$orderId")
            .apply { if (sessionToken != null) header("Authorization", "Bearer $sessionToken") }
            .get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("Could not load execution order. Please try again.")
            // An empty or missing body makes JSONObject throw, and getString or getInt throw when
            // order_id, status or amount is absent.
            val j = JSONObject(resp.body?.string() ?: "")
            return ExecutionOrder(
                orderId = j.getString("order_id"),
                status = j.getString("status"),
                customerPhone = j.optString("customer_phone").takeIf { it.isNotBlank() && it != "null" },
                offerId = j.optString("offer_id").takeIf { it.isNotBlank() },
                amount = j.getInt("amount"),
                offerName = j.optString("offer_name").takeIf { it.isNotBlank() && it != "null" },
                product = j.optString("product").takeIf { it.isNotBlank() },
                validity = j.optString("validity").takeIf { it.isNotBlank() },
                buyRule = j.optString("buy_rule").takeIf { it.isNotBlank() },
                routeConfig = j.optJSONObject("route_config"),
            )
        }
    }

    fun reportScreen(orderId: String, visibleTexts: List<String>): Boolean {
        val body = JSONObject().put("order_id", orderId)
            .put("visible_texts", JSONArray(visibleTexts))
        return postDevice("/execution/screen", body)
    }

    fun reportState(orderId: String, state: String, evidence: String? = null,
                    visibleTexts: List<String>? = null, matchedOption: String? = null): Boolean {
        // Orders whose id starts with manual_ are never posted, and the caller sees false just as
        // for a failed request.
        if (orderId.startsWith("manual_")) return false
        val body = JSONObject().put("order_id", orderId).put("state", state)
        if (evidence != null) body.put("evidence", evidence)
        if (visibleTexts != null) body.put("visible_texts", JSONArray(visibleTexts))
        if (matchedOption != null) body.put("matched_option", matchedOption)
        return postDevice("/execution/state", body)
    }

    fun reportStateByCode(transactionCode: String, state: String,
                          attempts: Int = 4, pauseMillis: Long = 2_000L,
                          chain: List<ChainAttempt> = emptyList(),
                          evidence: String = ""): Boolean {
        // The same body, tried numbers included, is posted on every retry.
        val body = JSONObject().put("transaction_code", transactionCode).put("state", state)
        // The attempts array is added only when the chain is non-empty.
        if (chain.isNotEmpty()) body.put("attempts", JSONArray(chain.map { it.toJson() }))
        // Evidence is cut to its first 600 characters.
        if (evidence.isNotBlank()) body.put("evidence", evidence.take(600))
        // With the defaults, attempts 4 and pause 2000 ms, there are at most 4 posts and 3 sleeps,
        // about 6 s of waiting. With attempts 0 nothing is posted and false is returned.
        repeat(attempts) { i ->
            if (postDevice("/execution/state-by-code", body)) return true
            if (i < attempts - 1) Thread.sleep(pauseMillis)
        }
        return false
    }

    private fun postDevice(path: String, body: JSONObject): Boolean {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}$path")
            .header("X-Device-Token", deviceToken ?: "")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(json)).build()
        return try {
            // True only for a 2xx status; use closes the response body.
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }
}
