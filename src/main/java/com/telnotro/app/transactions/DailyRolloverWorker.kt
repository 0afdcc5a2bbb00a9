package com.telnotro.app.transactions

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Worker that does no work and reports success. */
class DailyRolloverWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        // Reports success without touching any data, so WorkManager has nothing to retry.
        return Result.success()
    }
}
