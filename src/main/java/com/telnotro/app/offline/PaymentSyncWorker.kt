package com.telnotro.app.offline

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.AutoTopupRunner
import com.telnotro.app.execution.ChainAttempt
import com.telnotro.app.network.BackendClient
import com.telnotro.app.network.SmartOfferExecutionClient
import com.telnotro.app.network.TransactionDetailsClient
import com.telnotro.app.sms.ConfirmationAttach
import com.telnotro.app.transactions.TransactionEvents

/**
 * Flushes the local payment queue and locally recorded results to the backend.
 */
class PaymentSyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * A false result means something is left over, so WorkManager reruns the sync with backoff
     * instead of finishing.
     */
    override suspend fun doWork(): Result =
        if (syncNow(applicationContext)) Result.success() else Result.retry()

    companion object {
        const val WORK_NAME = "telnotro-payment-sync"

        /**
         * Flush the pending payment queue synchronously. Returns true when the
         * queue is fully drained and every remaining local result was handled.
         */
        @Synchronized
        fun syncNow(context: Context): Boolean {
            val store = LocalStore(context)
            // Without a device token nothing can be sent; the queue and local results stay
            // untouched until a later retry.
            val token = store.deviceToken() ?: return false
            val localResults = store.localResults()
            val pending = store.pendingPayments()
            val client = BackendClient(BuildConfig.TELNOTRO_BASE_URL, token)
            val submitted = mutableSetOf<String>()
            pending.forEach { payment ->
                val result = localResults.optJSONObject(payment.transactionCode)
                // A failed submit only leaves that payment queued; the rest of the queue is still
                // tried.
                val ok = runCatching { client.submitPayment(payment, result) }.isSuccess
                if (ok) submitted += payment.transactionCode
            }
            store.removePendingPayments(submitted)
            // A submitted payment carried its local result, so that result is dropped with it.
            store.removeLocalResults(submitted.filter { localResults.has(it) })

            // Report local results whose payments were neither submitted this
            // round nor are still pending.
            val keep = pending.map { it.transactionCode }.toSet() - submitted
            // keep holds payments that failed to submit; their results wait until the payment
            // itself goes up.
            reports@ run {
                val exec = SmartOfferExecutionClient(
                    BuildConfig.TELNOTRO_BASE_URL, null, token
                )
                val reported = mutableSetOf<String>()
                var allAcked = true
                // Keys are copied to a list first, and results handled above are skipped.
                localResults.keys().asSequence().toList()
                    .filter { it !in submitted && it !in keep }
                    .forEach { code ->
                        val result = localResults.optJSONObject(code) ?: return@forEach
                        val attemptsJson = result.optJSONArray("attempts")
                        // Missing attempts give an empty list; array entries that aren't objects
                        // are dropped.
                        val attempts = (0 until (attemptsJson?.length() ?: 0)).mapNotNull {
                            attemptsJson?.optJSONObject(it)?.let { json -> ChainAttempt.fromJson(json) }
                        }
                        // A thrown error counts the same as an unacknowledged report.
                        val success = runCatching {
                            exec.reportStateByCode(code, result.optString("state"), 1,
                                chain = attempts, evidence = result.optString("evidence"))
                        }.getOrDefault(false)
                        if (success) {
                            reported += code
                        } else {
                            // Give up on a result only after it has been unreported
                            // for more than 24h.
                            val age = System.currentTimeMillis() - result.optLong("at", 0L)
                            // Given-up results join reported so they are removed as well.
                            if (age > 24L * 60 * 60 * 1000) reported += code else allAcked = false
                        }
                    }
                store.removeLocalResults(reported)

                // Push dirty response log entries (except those of still-pending
                // payments) and clear the ones the server acknowledged.
                runCatching {
                    // Failures here are swallowed and don't change the returned value.
                    val log = store.responseLog()
                    val toPush = log.dirty() - keep
                    if (toPush.isNotEmpty()) {
                        val client = TransactionDetailsClient(BuildConfig.TELNOTRO_BASE_URL, token)
                        log.clearDirty(client.push(log, toPush))
                    }
                }

                // Confirmations stashed before their transaction was known are tried again.
                runCatching { ConfirmationAttach.retryStashed(context) }
                if (reported.isNotEmpty() || submitted.isNotEmpty()) {
                    TransactionEvents.notifyChanged()
                }
                if (submitted.isNotEmpty()) {
                    runCatching { AutoTopupRunner.tick(context) }
                }
                // Only payment submission and result reports decide the outcome; the response log
                // push never does.
                val queueDrained = submitted.size == pending.size
                return queueDrained && allAcked
            }
        }
    }
}
