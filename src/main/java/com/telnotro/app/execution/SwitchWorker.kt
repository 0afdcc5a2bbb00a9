/*
 * WorkManager job that runs SwitchScheduler.tick, dropping any failure so every run reports
 * success.
 */
package com.telnotro.app.execution

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SwitchWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        runCatching { SwitchScheduler.tick(context) }
        return Result.success()
    }

    companion object {
        /**
         * Unique work name SwitchScheduler uses to enqueue and cancel this job.
         */
        const val NAME = "switch_safety_net"
    }
}
