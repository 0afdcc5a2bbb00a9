/*
 * Each periodic WorkManager run calls Watchdog.ensure to re-arm the local stack, then reports
 * success.
 */
package com.telnotro.app.maintenance

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class WatchdogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        Watchdog.ensure(applicationContext)
        return Result.success()
    }
}
