package com.telnotro.app.dashboard

import android.content.Context
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.SubscriptionExpiry
import com.telnotro.app.network.LiveTransactionClient

/**
 * Computes the home figures (done / failed / pending / tokens) from the
 * dashboard ledger ([DashboardRepository]) and the local cache, plus the
 * day key for [nowMs].
 */
object HomeFigures {

    data class Figures(
        val successful: Int,
        val failed: Int,
        val pending: Int,
        /** Compact expiry label, or the balance as text. */
        val tokens: String,
        /** Day key from [AirtimeToday.dayOf]. */
        val day: String,
    )

    /** The compact expiry label when there is one, else the balance as text. */
    fun tokensText(credits: Int, expiry: String?, nowMs: Long): String =
        SubscriptionExpiry.compact(expiry, nowMs) ?: credits.coerceAtLeast(0).toString()

    /** Reads the cache + ledger and returns the figures. */
    fun compute(context: Context, nowMs: Long = System.currentTimeMillis()): Figures {
        /**
         * The token balance and expiry come from this cache, while the transaction counts come
         * from the ledger.
         */
        val store = LocalStore(context)
        val ledger = DashboardRepository(
            client = LiveTransactionClient(BuildConfig.TELNOTRO_BASE_URL, "", context),
            offers = { store.cachedOffers() },
            appContext = context,
        ).loadDashboardData(true)
        /**
         * [nowMs] drives both the expiry label and the day key, so both describe the same instant.
         */
        return Figures(
            successful = ledger.summary.successfulTransactions,
            failed = ledger.summary.failedTransactions,
            pending = ledger.summary.pendingTransactions,
            tokens = tokensText(store.cachedTokenBalance(), store.cachedExpiry(), nowMs),
            day = AirtimeToday.dayOf(nowMs),
        )
    }
}
