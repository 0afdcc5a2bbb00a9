package com.telnotro.app.execution

import android.content.Context
import android.os.Looper

import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.SubscriptionExpiry
import com.telnotro.app.network.TokenWalletClient

/**
 * Resolves the subscription answer a run is allowed to act on.
 *
 * Recovery is read-only: it refreshes the server's expiry state for the
 * access gate.
 */
object TokenRefresh {

    /** Whether the dialler may proceed, refreshing the cache if it has expired. */
    fun canProcess(context: Context, store: LocalStore): Boolean {
        // A still-valid cache answers without any network call.
        if (store.canProcessUssd()) return true
        // No synchronous network call on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) return false
        // Without a saved session or token the server is never asked, and the stale cache answer
        // stands.
        val session = AuthStore(context).load() ?: return false
        val token = session.token ?: return false
        // Any fetch or save failure is swallowed, leaving the cached answer unchanged.
        runCatching {
            val s = TokenWalletClient(com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL, token, context).fetch()
            store.saveCachedSubscriptionStatus(
                s.dailyActive || s.monthlyActive,
                SubscriptionExpiry.active(
                    s.dailyActive, s.dailyExpiresAt,
                    s.monthlyActive, s.monthlyExpiresAt,
                    System.currentTimeMillis(),
                ),
            )
        }
        // Re-read so a successful save above is reflected; otherwise this repeats the first check.
        return store.canProcessUssd()
    }
}
