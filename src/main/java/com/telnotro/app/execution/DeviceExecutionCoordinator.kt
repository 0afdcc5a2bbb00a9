package com.telnotro.app.execution

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.telnotro.app.data.LocalStore
import com.telnotro.app.offline.OfflineRunner
import com.telnotro.app.offline.ScheduledRenewalRunner
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Polls the server for dial orders for this device and hands each one to
 * [onOrder] on the main thread.
 */
class DeviceExecutionCoordinator(
    context: Context,
    private val baseUrl: String,
    private val busy: () -> Boolean = { false },
    /** Order ids to leave out of the next fetch. */
    private val skipIds: () -> List<String> = { emptyList() },
    private val onOrder: (JSONObject) -> Unit
) {
    // The application context outlives any Activity, so the polling thread and this long-lived
    // object do not hold a screen.
    private val appContext = context.applicationContext
    // Rescheduled polls and onOrder calls all run on the main thread.
    private val handler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()
    private var running = false
    // Raised by pollNow and stop, so a fetch thread of an earlier chain posts no further poll.
    private var chain = 0

    fun start() {
        // A second start does not begin a second polling chain.
        if (running) return
        running = true
        poll()
    }

    fun stop() {
        running = false
        chain++
        // Drops pending polls. A fetch thread already running still posts a poll, which then does
        // nothing, as its chain has ended.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Polls at once instead of waiting for the next scheduled poll.
     */
    fun pollNow() {
        if (!running) return
        PollPacing.noteActivity()
        // Clearing pending polls and ending the chain of a fetch thread still running keeps a single
        // chain instead of two polling side by side.
        chain++
        handler.removeCallbacksAndMessages(null)
        poll()
    }

    private fun poll() {
        if (!running) return
        // While busy, re-check every 800 ms without starting a thread or calling the backend.
        if (busy()) {
            handler.postDelayed({ poll() }, 800L)
            return
        }
        val mine = chain
        // The blocking HTTP call runs off the main thread, where Android forbids network access.
        Thread {
            val store = LocalStore(appContext)
            // Run due scheduled renewals before checking for orders.
            ScheduledRenewalRunner.tick(appContext)
            // When the service is ON but we're not eligible to dial, back off and
            // don't call the backend at all.
            val token = store.deviceToken()
            if (store.serviceOn()) {
                // Eligible in principle but not able to dial: wait 4 seconds and skip both the
                // backend and the offline runner.
                if (!token.isNullOrBlank() && !store.canProcessUssd()) {
                    handler.postDelayed({ if (mine == chain) poll() }, 4_000L)
                    return@Thread
                }
            }
            // Only a device with a token and the service on asks the backend for orders.
            if (store.serviceOn() && !token.isNullOrBlank()) {
                runCatching {
                    // Ask for the next order, leaving out the skipped ids.
                    val skip = skipIds().joinToString(",")
                    // Trimming avoids a double slash, e.g. "base/" with skips a and b gives
                    // "base/execution-device/next?skip=a,b".
                    val url = baseUrl.trimEnd('/') +
                        "/execution-device/next" +
                        if (skip.isNotBlank()) "?skip=$skip" else ""
                    val request = Request.Builder()
                        .url(url)
                        .header("X-Device-Token", token)
                        .get()
                        .build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use
                        // A missing or non-JSON body makes JSONObject throw, which lands in
                        // onFailure. A non-success status returns quietly with no offline
                        // fallback.
                        val body = response.body?.string().orEmpty()
                        // Only forward a real order.
                        val order = JSONObject(body).optJSONObject("order")
                        if (order != null) {
                            // An order counts as activity for the poll pacing.
                            PollPacing.noteActivity()
                            handler.post { onOrder(order) }
                        }
                    }
                }.onFailure {
                    // A failed fetch falls back to the offline runner.
                    OfflineRunner.tick(appContext)
                }
            }
            // Every path except the back-off branch, which posted its own retry, schedules the
            // next poll here.
            handler.postDelayed({ if (mine == chain) poll() }, PollPacing.delayMillis())
        }.start()
    }

    private companion object {
        @Deprecated("Poll cadence comes from PollPacing")
        const val POLL_MILLIS = 800L
    }
}
