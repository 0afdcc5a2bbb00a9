/*
 * Fetches the dashboard summary with a bearer session token and maps its JSON into a
 * DashboardSummaryDto. When a context is given, each successful body is cached in LocalStore and
 * reused if a later request hits an IOException.
 */
package com.telnotro.app.network

import android.content.Context
import com.telnotro.app.data.LocalStore
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class DashboardClient(
    private val baseUrl: String,
    private val sessionToken: String,
    private val context: Context? = null,
) {
    private val client = OkHttpClient()

    /**
     * Tries live, caches the response; on network failure, returns the last cached response.
     */
    fun fetch(): DashboardSummaryDto {
        // Trailing slashes are trimmed from baseUrl, so a base of "host/api/" still yields
        // "host/api/dashboard/summary" with a single slash.
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/dashboard/summary")
            .header("Authorization", "Bearer $sessionToken")
            .get()
            .build()

        val store = context?.let { LocalStore(it.applicationContext) }
        val responseBody = try {
            // A non-2xx status raises IllegalStateException through error(), which the IOException
            // handler does not catch, so only transport failures fall back to the cache.
            val body = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("Could not load dashboard. Please try again.")
                response.body?.string().orEmpty()
            }
            // Only bodies from successful responses are written, so the cache holds the last good
            // summary.
            store?.saveCachedResponse("dashboard_summary", body)
            body
        } catch (error: IOException) {
            // Without a context or a cached copy, the original IOException propagates.
            store?.cachedResponse("dashboard_summary") ?: throw error
        }

        val root = JSONObject(responseBody)
        // Missing counters default to 0 and flags to false, and the expiry fields become null when
        // absent or JSON null.
        return DashboardSummaryDto(
            successfulTransactions = root.optInt("successful_transactions", 0),
            failedTransactions = root.optInt("failed_transactions", 0),
            pendingTransactions = root.optInt("pending_transactions", 0),
            tokensRemaining = root.optInt("tokens_remaining", 0),
            dailyActive = root.optBoolean("daily_active", false),
            dailyExpiresAt = if (root.isNull("daily_expires_at")) null else root.optString("daily_expires_at"),
            monthlyActive = root.optBoolean("monthly_active", false),
            monthlyExpiresAt = if (root.isNull("monthly_expires_at")) null else root.optString("monthly_expires_at"),
            airtimeUsedToday = root.optInt("airtime_used_today", 0),
            airtimeBalance = root.optInt("airtime_balance", 0),
            weeklyCommission = root.optInt("weekly_commission", 0),
        )
    }
}
