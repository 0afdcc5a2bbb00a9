/*
 * Posts log snapshots for a set of codes as JSON to the backend's transaction-details endpoint and
 * returns the codes named in the reply. push runs the call on the calling thread and blocks until
 * a reply arrives or the timeout ends.
 */
package com.telnotro.app.network

import com.telnotro.app.data.ResponseLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Uploads the logged transaction details for a set of codes to the backend.
 */
class TransactionDetailsClient(private val baseUrl: String, private val deviceToken: String) {
    /**
     * Connecting is capped at 10 seconds and the whole call, including reading the body, at 30.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Uploads details for up to 100 codes. Returns the codes listed in the backend's reply. */
    fun push(log: ResponseLog, codes: Collection<String>): Set<String> {
        // Returns before any request is built, so empty input never reaches the network.
        if (codes.isEmpty()) return emptySet()
        // Only the first 100 codes in iteration order are sent. With 150 codes, the last 50 are
        // neither uploaded nor returned.
        val items = JSONArray(codes.take(100).map { log.snapshot(it) })
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/live/transaction-details")
            .header("X-Device-Token", deviceToken)
            .post(
                JSONObject().put("items", items).toString()
                    .toRequestBody("application/json".toMediaType()),
            )
            .build()
        // use closes the response even when error throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Could not save the details.")
            // A missing body becomes empty text, which the JSONObject constructor rejects with an
            // exception.
            val json = JSONObject(response.body?.string().orEmpty())
            // A reply without a codes array gives an empty set, not an error.
            val matched = json.optJSONArray("codes") ?: return emptySet()
            // Duplicates collapse in the set, and nothing checks the returned codes against those
            // that were sent.
            return (0 until matched.length()).map { matched.getString(it) }.toSet()
        }
    }
}
