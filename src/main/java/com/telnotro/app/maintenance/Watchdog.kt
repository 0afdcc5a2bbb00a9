package com.telnotro.app.maintenance

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.RemoteControl
import com.telnotro.app.execution.SwitchScheduler
import com.telnotro.app.offline.NetworkRecovery
import com.telnotro.app.offline.OfflineRunner
import com.telnotro.app.offline.ScheduledRenewalWorker
import com.telnotro.app.sms.SmsPollingWorker
import java.util.concurrent.TimeUnit

/**
 * Watchdog: a periodic WorkManager job (~15 min, its minimum) that re-arms the
 * local stack — `WorkManager` persists, so this survives reboot and OEM task-killing.
 */
object Watchdog {
    private const val WORK_NAME = "EbWatchdog"

    /**
     * Pure rule for relaunching: allowed when never relaunched (0) or at least a minute has passed since the
     * last relaunch.
     */
    fun shouldRelaunch(lastRelaunchAt: Long, now: Long): Boolean =
        lastRelaunchAt <= 0L || now - lastRelaunchAt >= 60_000L

    /** Arm (or keep) the periodic watchdog. [ExistingPeriodicWorkPolicy.KEEP] = idempotent. */
    fun schedule(context: Context) {
        // Fifteen minutes is WorkManager's minimum period. A shorter one is raised to it.
        val request = PeriodicWorkRequestBuilder<WatchdogWorker>(15, TimeUnit.MINUTES).build()
        // KEEP matters because ensure calls this from inside the worker itself. Replacing the
        // request would restart the period on every tick.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request
        )
    }

    /**
     * Full local-stack re-arm. Every step is error-isolated: a failure in one never blocks the rest.
     */
    fun ensure(context: Context) {
        val app = context.applicationContext
        runCatching { schedule(app) }                                   // watchdog loop
        runCatching { SmsPollingWorker.schedule(app) }                   // SMS polling worker
        runCatching { ScheduledRenewalWorker.schedule(app) }             // scheduled-renewal sweep
        runCatching { RemoteControl.start(app) }                         // remote-control listener
        runCatching { SwitchScheduler.reschedule(app) }                  // re-arm the scheduled-switch alarms
        // The offline stack is only driven while the keep-alive setting is on.
        runCatching { if (LocalStore(app).serviceOn()) OfflineRunner.tick(app) }  // re-drive the device-local stack
        runCatching { NetworkRecovery.register(app) }                    // drain on reconnect
        runCatching { KeepAlive.sync(app) }                              // re-start the keep-alive service if it's on
        runCatching { CallReturn.register(app) }                         // re-arm the call-return
        runCatching { CrashReports.upload(app) }                         // flush any saved crash report
    }
}
