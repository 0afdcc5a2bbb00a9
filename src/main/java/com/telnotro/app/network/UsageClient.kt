/*
 * Requests a usage summary for a number of days from the server with a bearer token, stores each
 * successful body in LocalStore under a key per day count, and parses the fresh or stored body
 * with UsageParser.
 */
package com.telnotro.app.network

import android.content.Context
import com.telnotro.app.data.LocalStore
import okhttp3.OkHttpClient
import okhttp3.Request

class UsageClient(
    private val baseUrl: String,
    private val sessionToken: String,
    private val client: OkHttpClient = OkHttpClient(),
    private val context: Context? = null
) {
    fun fetch(days: Int = 30): UsageSummary? {
        val store = context?.let { LocalStore(it.applicationContext) }
        val fresh = runCatching {
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/dashboard/usage?days=$days")
                .header("Authorization", "Bearer $sessionToken")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                // A failed status returns null and so falls back to the cache; a missing body
                // becomes an empty string, which is cached but then fails to parse.
                response.body?.string().orEmpty()
            }
        }.getOrNull()

        // Fall back to the last cached response when the request fails.
        if (fresh != null) store?.saveCachedResponse("usage_$days", fresh)
        // Without a context there is no store, so a failed request returns null.
        val usableBody = fresh ?: store?.cachedResponse("usage_$days") ?: return null
        return runCatching { UsageParser.parse(usableBody) }.getOrNull()
    }
}
