package com.telnotro.app.offline

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.FallbackRemote
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.RemoteFallbacks
import com.telnotro.app.network.LiveTransactionClient
import com.telnotro.app.network.OffersClient
import com.telnotro.app.network.UssdChainClient
import com.telnotro.app.transactions.TransactionEvents
import java.io.IOException
import java.util.UUID

/**
 * WorkManager one-shot: replays offer deletes, transaction cancels and fallback changes when the server is reachable.
 * Enqueued with REPLACE, so repeat edits don’t stampede. Retries with WorkManager's backoff while unreachable.
 */
class FallbackSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ok = syncNow(applicationContext)
        return if (ok) Result.success() else Result.retry()
    }

    companion object {
        const val WORK_NAME = "telnotro-fallback-sync"

        /** Fetch every cached offer primary’s server fallbacks into the local cache. Best-effort; stops probing
         *  as soon as the server turns out to be unreachable. */
        @Synchronized
        fun pullAll(context: Context) {
            val local = LocalStore(context)
            val session = AuthStore(context).load() ?: return
            val token = session.token ?: return
            val fbs = local.fallbackConfigs()
            val base = UssdChainClient(BuildConfig.TELNOTRO_BASE_URL, token).asRemote()
            var offline = false
            // Once one get fails, every later get throws at once without a request, so an
            // unreachable server costs one failed call, not one per offer.
            val remote = object : FallbackRemote by base {
                override fun get(primaryId: String): RemoteFallbacks {
                    if (offline) throw IOException("offline")
                    return try { base.get(primaryId) } catch (e: Exception) { offline = true; throw e }
                }
            }
            for (offer in local.cachedOffers()) {
                if (offline) break  // unreachable — don't keep probing
                // Offers whose id is not a UUID string are skipped without any request.
                runCatching { UUID.fromString(offer.id) }.getOrNull() ?: continue
                // A failed refresh is swallowed; the offline flag set by the wrapper ends the loop
                // on the next pass.
                runCatching { fbs.refresh(offer.id, remote) }
            }
        }

        /**
         * Replay offer deletes + fallback changes + **transaction cancels**. Returns false while anything is still
         * pending (e.g. the network/server isn't reachable), so WorkManager can back off. The cancel replay runs
         * regardless of whether the service is switched on, and is best-effort.
         */
        @Synchronized
        fun syncNow(context: Context): Boolean {
            val local = LocalStore(context)
            // With no session or token this reports success, so doWork returns success and
            // WorkManager stops retrying.
            val session = AuthStore(context).load() ?: return true // no backend user to sync to
            val token = session.token ?: return true
            if (local.pendingOfferDeletes().isNotEmpty()) {
                runCatching { OffersClient(BuildConfig.TELNOTRO_BASE_URL, token, context).syncDeletes() }
            }
            // Best-effort cancel replay — a thrown network error must NOT skip the checks below.
            val txDeletes = local.transactionDeletes()
            if (txDeletes.isNotEmpty()) runCatching {
                val tx = LiveTransactionClient(BuildConfig.TELNOTRO_BASE_URL, token, context)
                txDeletes.flush { id, configId -> tx.deleteMany(id, configId) }
            }
            val fbs = local.fallbackConfigs()
            // With no fallback changes pending, the result stays false while any offer delete or
            // transaction cancel remains.
            if (fbs.pending().isEmpty()) return local.pendingOfferDeletes().isEmpty() && txDeletes.isEmpty()
            val remote = UssdChainClient(BuildConfig.TELNOTRO_BASE_URL, token).asRemote()
            fbs.sync(remote)
            val ok = fbs.pending().isEmpty()
            // Reached only once every fallback has synced; a throwing observer cannot turn this
            // success into a retry.
            if (ok) runCatching { TransactionEvents.notifyChanged() }  // let transaction observers reload
            return ok && local.pendingOfferDeletes().isEmpty() && txDeletes.isEmpty()
        }

        fun enqueue(context: Context) {
            runCatching {
                // REPLACE drops any queued run under WORK_NAME, leaving one pending request that
                // starts only on a connected network. Failures to enqueue are swallowed.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequestBuilder<FallbackSyncWorker>()
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build(),
                )
            }
        }
    }
}
