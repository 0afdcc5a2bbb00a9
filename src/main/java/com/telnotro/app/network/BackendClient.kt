/*
 * Sends parsed M-Pesa payments to a backend as JSON, authenticated with a device bearer token,
 * optionally attaching the device's local processing state. request performs the HTTP exchange for
 * any method and path. It returns the response body parsed as a JSON object, or null when the body
 * is empty.
 */
package com.telnotro.app.network

import com.telnotro.app.sms.ParsedPayment
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class BackendClient(
    private val baseUrl: String,
    private val deviceToken: String
) {
    fun submitPayment(payment: ParsedPayment, local: JSONObject? = null): JSONObject? {
        val payload = JSONObject()
            .put("transaction_code", payment.transactionCode)
            .put("amount", payment.amount)
            .put("phone", payment.customerPhone)
            .put("customer_name", payment.customerName)
            .put("payment_type", "MPESA")
            .put("sender", payment.sender)
            .put("raw_message", payment.rawMessage)
        // transaction_time is omitted entirely when it is null or blank.
        if (!payment.transactionTime.isNullOrBlank()) {
            payload.put("transaction_time", payment.transactionTime)
        }
        // A missing state or evidence becomes an empty string via optString, and missing attempts
        // become an empty array.
        if (local != null) {
            payload.put("local_state", local.optString("state"))
            payload.put("local_attempts", local.optJSONArray("attempts") ?: JSONArray())
            payload.put("local_evidence", local.optString("evidence"))
        }
        return request("POST", "/device/payments", payload)
    }

    private fun request(method: String, path: String, body: JSONObject?): JSONObject? {
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Both connecting and reading time out after 8000 ms, raising an exception to the
            // caller.
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $deviceToken")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output -> output.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Error responses are read from the error stream; an empty body yields null.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return if (text.isBlank()) null else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }
}
