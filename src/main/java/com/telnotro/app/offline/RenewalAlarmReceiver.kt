package com.telnotro.app.offline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/** Fired at a renewal's scheduled moment: re-arms the next one and enqueues the worker. */
class RenewalAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // Re-arm first; a failure here doesn't stop the worker from being enqueued.
        runCatching { RenewalAlarm.reschedule(app) }
        // Plain enqueue, not unique work, so every firing adds its own worker run.
        WorkManager.getInstance(app).enqueue(
            OneTimeWorkRequest.Builder(ScheduledRenewalWorker::class.java).build()
        )
    }
}
