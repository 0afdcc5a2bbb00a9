package com.telnotro.app.transactions

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.ChainAttempt
import com.telnotro.app.network.SmartOfferExecutionClient
import com.telnotro.app.offline.PaymentSyncWorker
import org.json.JSONArray

/**
 * Reports the outcome of a purchase to the backend by its transaction code. Quick-dial codes are
 * finished on-device. When the report is not delivered, the result is saved locally and
 * [PaymentSyncWorker] is queued to deliver it later.
 */
object ResultReporter {

    /**
     * Returns true only for a quick-dial code or a report the backend accepted. False means blank
     * code, no device token, or not delivered.
     */
    fun reportByCode(
        context: Context,
        transactionCode: String?,
        state: String,
        evidence: String = "",
        chain: List<ChainAttempt> = emptyList(),
        offerId: String? = null,
    ): Boolean {
        // A blank code records nothing and queues no sync.
        if (transactionCode.isNullOrBlank()) return false

        // Quick-dial purchases are finished entirely on-device.
        if (QuickDialRecorder.isQuickDial(transactionCode)) {
            QuickDialRecorder.finish(context, transactionCode, state, evidence)
            return true
        }

        // Let a local top-up record its outcome; errors are ignored.
        runCatching { LocalStore(context).localTopups().onResult(transactionCode, state, evidence) }

        // The last successful attempt of a multi-attempt chain, if any. The source is FALLBACK when
        // such an attempt exists, PRIMARY when an offer was requested, otherwise none.
        val winner = chain.lastOrNull { it.state.equals("SUCCESSFUL", ignoreCase = true) }
            ?.takeIf { chain.size > 1 }
        val chainState = when {
            winner != null -> "FALLBACK"
            offerId != null -> "PRIMARY"
            else -> null
        }
        // A success is recorded locally before delivery is tried, so it is kept even if delivery
        // fails or no token exists.
        if (state.equals("SUCCESSFUL", ignoreCase = true)) {
            LocalStore(context).recordUssdResult(
                transactionCode,
                state,
                evidence,
                winner?.name?.takeIf { it.isNotBlank() },
                winner?.price,
                winner?.offerId,
                offerId = offerId,
                designation = chainState,
            )
            TransactionEvents.notifyChanged()
        }

        val token = LocalStore(context).deviceToken()
        // Without a device token nothing is saved for sync; any success was already recorded
        // above.
        if (token.isNullOrBlank()) return false
        // Any exception from the client counts as not delivered.
        val delivered = runCatching {
            SmartOfferExecutionClient(BuildConfig.TELNOTRO_BASE_URL, null, token)
                .reportStateByCode(transactionCode, state, chain = chain, evidence = evidence)
        }.getOrDefault(false)
        if (delivered && state.equals("SUCCESSFUL", ignoreCase = true)) {
            runCatching { LocalStore(context).markTokenUseReported(transactionCode) }
        }

        if (!delivered) {
            // The chain is saved as JSON alongside the result so the sync worker has the full
            // attempt list.
            LocalStore(context).saveLocalResult(transactionCode, state, evidence, JSONArray(chain.map { it.toJson() }))
            LocalStore(context).recordUssdResult(
                transactionCode,
                state,
                evidence,
                winner?.name?.takeIf { it.isNotBlank() },
                winner?.price,
                winner?.offerId,
                offerId = offerId,
                designation = chainState,
            )
            runCatching {
                // KEEP leaves an already queued sync in place, so one worker serves all saved
                // results. It waits for a connected network. Enqueue errors are ignored; the
                // result stays saved.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "telnotro-payment-sync",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.Builder(PaymentSyncWorker::class.java)
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build(),
                )
            }
        }

        // Runs on every path past the token check, delivered or not.
        TransactionEvents.notifyChanged()

        return delivered
    }
}
