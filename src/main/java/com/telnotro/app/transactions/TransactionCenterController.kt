/*
 * Fetches live transactions on Dispatchers.IO, passes each list to onUpdated and sends any fetch
 * or callback error to onError. start runs a repeating poll, refresh does a single fetch alongside
 * it, and stop cancels the poll.
 */
package com.telnotro.app.transactions

import com.telnotro.app.network.LiveTransactionClient
import com.telnotro.app.network.LiveTransactionDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polls live transactions for the Transaction Center.
 */
class TransactionCenterController(
    private val client: LiveTransactionClient,
    private val onUpdated: (List<LiveTransactionDto>) -> Unit,
    private val onError: (Throwable) -> Unit,
) {
    private var pollingJob: Job? = null

    fun start(intervalMs: Long = 5_000L) {
        // Cancels any running poll first, so repeated start calls leave only one loop.
        stop()
        pollingJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                runCatching {
                    val data = client.fetch()
                    onUpdated(data)
                }.onFailure { onError(it) }
                // Waiting after each fetch makes the period the interval plus the fetch time.
                delay(intervalMs)
            }
        }
    }

    fun refresh() {
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val data = client.fetch()
                onUpdated(data)
            }.onFailure { onError(it) }
        }
    }

    fun stop() {
        pollingJob?.cancel()
        pollingJob = null
    }
}
