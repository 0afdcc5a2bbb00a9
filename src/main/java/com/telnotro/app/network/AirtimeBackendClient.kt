/*
 * Places airtime orders and reports their results to a backend over JSON POSTs. createOrder sends
 * the amount and recipient and parses the reply into an AirtimeOrderResponse. submitResult then
 * posts the final status and carrier message for that order's id. Both calls share one OkHttp
 * client and the same bearer session token, and they run blocking network work on the IO
 * dispatcher.
 */
package com.telnotro.app.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AirtimeBackendClient(private val baseUrl: String, private val sessionToken: String) {
    private val client = OkHttpClient()
    private val media = "application/json; charset=utf-8".toMediaType()

    suspend fun createOrder(amount: Int, recipient: String): AirtimeOrderResponse = withContext(Dispatchers.IO) {
        val body = JSONObject().put("amount", amount).put("recipient_number", recipient).toString().toRequestBody(media)
        // Trailing slashes are trimmed from baseUrl so that a base of "api/" and "api" both yield
        // "api/airtime/orders".
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/airtime/orders")
            .header("Authorization", "Bearer $sessionToken")
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Any non-2xx reply throws IllegalStateException with the raw body appended. A missing
            // body leaves that text empty.
            if (!response.isSuccessful) error("Airtime order failed: $text")
            JSONObject(text).let {
                AirtimeOrderResponse(it.getString(""), it.getString("status"), it.getInt("amount"), it.getString("recipient_number"))
            }
        }
    }

    suspend fun submitResult(orderId: String, status: String, carrierMessage: String) = withContext(Dispatchers.IO) {
        val body = JSONObject().put("status", status).put("carrier_message", carrierMessage).toString().toRequestBody(media)
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/airtime/orders/$orderId/result")
            .header("Authorization", "Bearer $sessionToken")
            .post(body)
            .build()
        // The reply body is ignored, and only the status code matters. Connection failures from
        // execute propagate as IOException.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Could not update airtime order")
        }
    }
}
