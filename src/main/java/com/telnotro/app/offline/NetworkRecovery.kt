package com.telnotro.app.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.telnotro.app.data.LocalStore

/**
 * Instant recovery for a dropped internet connection. Listens for "default network became available" and
 * **immediately** re-runs the offline runner (if the service is on) and the payment sync, so work that hung during
 * the outage is picked up right away when data returns. Debounced so a flapping link doesn't trigger a storm.
 */
object NetworkRecovery {

    @Volatile private var registered = false
    /**
     * Starts at 0, so the first onAvailable always passes the debounce.
     */
    @Volatile internal var last: Long = 0L            // ms of the last accepted recovery tick (debounce)
    const val DEBOUNCE_MS = 10_000L

    /** True if a recovery tick [now] should run, given the last accepted tick [last] (pure). */
    fun shouldTick(last: Long, now: Long): Boolean = now - last >= DEBOUNCE_MS

    @Synchronized
    fun register(context: Context) {
        if (registered) return
        val app = context.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val now = System.currentTimeMillis()
                // With last = 5_000 and now = 12_000 the gap is 7_000 ms, under DEBOUNCE_MS, so
                // the tick is dropped.
                if (!shouldTick(last, now)) return
                last = now
                runCatching { if (LocalStore(app).serviceOn()) OfflineRunner.tick(app) }
                Thread { runCatching { PaymentSyncWorker.syncNow(app) } }.start()
            }
        })
        // Set only after registering, so a missing ConnectivityManager lets a later call try
        // again.
        registered = true
    }
}
