package com.telnotro.app.execution

import android.os.Handler
import android.os.Looper

import com.telnotro.app.network.SmartOfferExecutionClient

import java.util.concurrent.Executors

/**
 * Foreground poller for smart-offer orders.
 *
 * Polls the given orders on a background thread and notifies the caller on the main thread for
 * each order that is still in an active state.
 */
class SmartOfferExecutionWorker(
    private val client: SmartOfferExecutionClient,
    private val onOrder: (String) -> Unit,
    private val intervalMs: Long = 3_000L,
) {
    /**
     * One thread, so orders are fetched one after another and rounds never overlap. stop() shuts it
     * down and puts a new one in its place, so a later start() polls again while a round it
     * interrupted may still be ending.
     */
    private var executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var running = false

    fun start(orderIds: List<String>) {
        // A second start() is ignored, and the order list stays fixed for the whole polling loop.
        if (running) return
        running = true
        poll(orderIds)
    }

    fun stop() {
        running = false
        mainHandler.removeCallbacksAndMessages(null)
        // Interrupts a round in progress. Delayed polls were removed above.
        executor.shutdownNow()
        executor = Executors.newSingleThreadExecutor()
    }

    private fun poll(orderIds: List<String>) {
        if (!running) return
        val current = executor
        current.execute {
            for (id in orderIds) {
                try {
                    val dto = client.getOrder(id)
                    val status = dto.status
                    // Orders in other states are not announced but are still fetched every round.
                    if (setOf("ROUTE_DISCOVERY", "AWAITING_USER_CONFIRMATION", "EXECUTING",
                            "PENDING", "UNMATCHED").contains(status)) {
                        mainHandler.post { onOrder(id) }
                    }
                } catch (_: Exception) {
                    // ignored; the next poll retries
                }
            }
            // The next round is scheduled after the whole list is done, so with 5 orders taking 1
            // s each, rounds start about 8 s apart. A round that stop() interrupted schedules none.
            mainHandler.postDelayed({ if (!current.isShutdown) poll(orderIds) }, intervalMs)
        }
    }
}
