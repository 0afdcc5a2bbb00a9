package com.telnotro.app.offline

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telnotro.app.execution.AutoTopupRunner
import com.telnotro.app.maintenance.Housekeeping
import java.util.concurrent.TimeUnit

/**
 * Background sweep (~15 min) that finishes what is already recorded offline without the driver
 * opening the app: scheduled renewals come due, the auto-top-up runner ticks, records from the
 * shared merchant account are pulled in, and housekeeping runs.
 */
class ScheduledRenewalWorker(
    private val context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Not wrapped like the tasks below: if the sweep throws, doWork fails and the tick, pull
        // and housekeeping are skipped for this run.
        ScheduledRenewalRunner.sweep(context)

        // Auto-top-up tick. Isolated so a failure here cannot abort the tasks below.
        runCatching { AutoTopupRunner.tick(context) }

        // Fallback pull of anything still unread on the shared merchant account.
        runCatching { FallbackSyncWorker.pullAll(context) }

        // Storage housekeeping.
        runCatching { Housekeeping.run(context) }

        // Success even when an isolated task failed, so WorkManager does not retry those failures;
        // they wait for the next sweep.
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "scheduled_renewals"

        /** Run soon after the phone regains network (connectivity change), once, then drop back. */
        fun onConnect(context: Context) {
            val req = OneTimeWorkRequestBuilder<ScheduledRenewalWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // REPLACE means a further connectivity change cancels the pending request and enqueues
            // a fresh one, so at most one on-connect run is pending.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "renewals_on_connect", ExistingWorkPolicy.REPLACE, req
            )
        }

        /** Start the 15-minute sweep (idempotent — KEEP an existing schedule). */
        fun schedule(context: Context) {
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val req = PeriodicWorkRequestBuilder<ScheduledRenewalWorker>(15, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }
}
