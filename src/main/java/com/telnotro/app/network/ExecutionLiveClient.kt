/*
 * Loads recent live execution orders from the server as LiveExecutionRow values. load blocks the
 * caller's thread and throws on an HTTP error or bad JSON.
 */
package com.telnotro.app.network

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import kotlin.io.use

class ExecutionLiveClient(
    private val baseUrl: String,
    private val sessionToken: String,
) {
    private val client = OkHttpClient()

    fun load(limit: Int = 50): List<LiveExecutionRow> {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/execution-live/orders?limit=$limit")
            .header("Authorization", "Bearer $sessionToken")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Could not load live execution data. Please try again.")
            val body = response.body?.string()
            // getString and getInt throw when a required key is missing, so one malformed entry
            // fails the whole load.
            val arr = JSONArray(body ?: "")
            val rows = mutableListOf<LiveExecutionRow>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // optString gives an empty string for a missing key and the text "null" for a JSON
                // null, so both cases become a null offer name or phone.
                rows.add(
                    LiveExecutionRow(
                        orderId = o.getString("order_id"),
                        status = o.getString("status"),
                        executionState = o.getString("execution_state"),
                        offerName = o.optString("offer_name").takeIf { it.isNotBlank() && it != "null" },
                        customerPhone = o.optString("customer_phone").takeIf { it.isNotBlank() && it != "null" },
                        amount = o.getInt("amount"),
                    ),
                )
            }
            return rows
        }
    }
}
