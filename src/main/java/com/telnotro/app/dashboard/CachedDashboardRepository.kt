/*
 * Builds the dashboard summary and the eight newest transactions from two network clients. On
 * success it caches the pair as JSON. On any failure it falls back to the cached pair, then to
 * fixed sample values. encode and decode must use the same keys, so a key renamed in one must be
 * renamed in the other.
 */
package com.telnotro.app.dashboard

import android.content.Context
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.DashboardClient
import com.telnotro.app.network.LiveTransactionClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Network first, then the last cached result, then fixed sample values.
 */
class CachedDashboardRepository(context: Context, private val dashboardClient: DashboardClient, private val transactionClient: LiveTransactionClient) {
    /**
     * Application context keeps the store from holding on to an Activity.
     */
    private val store = LocalStore(context.applicationContext)

    fun load(): Pair<DashboardSummary, List<RecentTransaction>> = runCatching {
        // Both fetches must succeed. If the transaction fetch fails, an already fetched summary is
        // thrown away too.
        val dto = dashboardClient.fetch()
        val txs = transactionClient.fetch(8)
        // The arguments are positional, so their order must follow DashboardSummary's parameter
        // list.
        val summary = DashboardSummary(dto.successfulTransactions, dto.failedTransactions, dto.pendingTransactions, dto.tokensRemaining, dto.dailyActive, dto.dailyExpiresAt, dto.monthlyActive, dto.monthlyExpiresAt, dto.airtimeUsedToday, dto.airtimeBalance, dto.weeklyCommission)
        // Title falls back from name to phone to payment type; reference joins offer and provider
        // with " • ", or is empty when both are null.
        val recent = txs.map { RecentTransaction(it.id, it.customerName ?: it.customerPhone ?: it.paymentType, it.amount, it.status, listOfNotNull(it.offerName, it.providerCode).joinToString(" • ")) }
        (summary to recent).also { store.cacheDashboard(encode(it)) }
    }.getOrElse {
        // Any failure above, the cache write included, lands here; with no readable cache, sample
        // data is shown.
        decode(store.cachedDashboard()) ?: (DashboardSummary(successfulTransactions = 12, failedTransactions = 1, tokensRemaining = 45, airtimeUsedToday = 1450, airtimeBalance = 8500, weeklyCommission = 1250) to listOf(
            RecentTransaction("1", "Safaricom Airtime Bundle", 100, "SUCCESSFUL", "REF-98234"),
            RecentTransaction("2", "Airtel Daily Data", 50, "SUCCESSFUL", "REF-98235"),
            RecentTransaction("3", "Telkom Voice Offer", 200, "SUCCESSFUL", "REF-98236")
        ))
    }

    /**
     * Expiry dates and the Double commission fields aren't stored, so cached summaries come back
     * with null expiries and default commissions.
     */
    private fun encode(result: Pair<DashboardSummary, List<RecentTransaction>>): String {
        val (s, txs) = result
        val root = JSONObject()
        // daily_active and monthly_active are read back with optBoolean, so a cache without them
        // decodes as false. Every other key is required by decode.
        root.put("summary", JSONObject().apply { put("successful", s.successfulTransactions); put("failed", s.failedTransactions); put("pending", s.pendingTransactions); put("tokens", s.tokensRemaining); put("daily_active", s.dailyActive); put("monthly_active", s.monthlyActive); put("airtime_used", s.airtimeUsedToday); put("airtime_balance", s.airtimeBalance); put("commission", s.weeklyCommission) })
        // Each row stores all five fields that decode reads with getString and getInt.
        root.put("recent", JSONArray(txs.map { JSONObject().apply { put("id", it.id); put("title", it.title); put("amount", it.amount); put("status", it.status); put("reference", it.reference) } }))
        return root.toString()
    }

    private fun decode(raw: String?): Pair<DashboardSummary, List<RecentTransaction>>? {
        // Null or blank means nothing cached; a missing key or wrong type below also yields null
        // rather than throwing.
        if (raw.isNullOrBlank()) return null
        return runCatching {
            // getJSONObject and getJSONArray throw on a missing key. runCatching turns that into
            // null, which sends load on to the sample data.
            val root = JSONObject(raw); val sj = root.getJSONObject("summary"); val arr = root.getJSONArray("recent")
            val txs = buildList { for (i in 0 until arr.length()) arr.getJSONObject(i).also { add(RecentTransaction(it.getString("id"), it.getString("title"), it.getInt("amount"), it.getString("status"), it.getString("reference"))) } }
            // The arguments are positional. The two nulls fill the expiry slots, and any parameter
            // after the eleventh keeps its default.
            DashboardSummary(sj.getInt("successful"), sj.getInt("failed"), sj.getInt("pending"), sj.getInt("tokens"), sj.optBoolean("daily_active", false), null, sj.optBoolean("monthly_active", false), null, sj.getInt("airtime_used"), sj.getInt("airtime_balance"), sj.getInt("commission")) to txs
        }.getOrNull()
    }
}
