/*
 * Asks the server to route a verified token payment for the session's account and turns its JSON
 * reply into a TokenPaymentRoute. Each instance builds its own OkHttpClient and sends the session
 * token as a bearer header, and the call blocks the calling thread.
 */
package com.telnotro.app.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class VerifiedPaymentClient(
    private val baseUrl: String,
    private val sessionToken: String,
) {
    private val client = OkHttpClient()
    private val jsonType = "application/json".toMediaType()

    /**
     * Posts provider_code, amount and payment_type with verified always set to true; a non-2xx
     * response throws IllegalStateException via error().
     */
    fun routeTokenPayment(providerCode: String, amount: Int, paymentType: String): TokenPaymentRoute {
        val body = JSONObject()
            .put("provider_code", providerCode)
            .put("amount", amount)
            .put("payment_type", paymentType)
            .put("verified", true)
            .toString()

        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/payments/verified/token")
            .header("Authorization", "Bearer $sessionToken")
            .post(body.toRequestBody(jsonType))
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Payment could not be routed. Please try again.")
            val json = JSONObject(response.body?.string().orEmpty())
            // matched is read with getBoolean, so a reply without it throws JSONException; plan,
            // purchase_id and status become null when absent, and duplicate becomes false.
            return TokenPaymentRoute(
                matched = json.getBoolean("matched"),
                plan = json.optString("plan", null),
                purchaseId = json.optString("purchase_id", null),
                status = json.optString("status", null),
                duplicate = json.optBoolean("duplicate", false),
            )
        }
    }
}
