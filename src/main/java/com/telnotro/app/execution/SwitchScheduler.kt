package com.telnotro.app.execution

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutomaticOfferSwitchingClient
import com.telnotro.app.network.OffersClient
import java.util.concurrent.TimeUnit

/**
 * Alarm scheduler for automatic offer switching. On every call it:
 *
 *   1. advances the state machine (SwitchEngine.apply) so the cache matches
 *      the clock,
 *   2. arms one AlarmManager PendingIntent for the next transition,
 *   3. keeps a 15-min WorkManager safety net while any rule is active.
 */
object SwitchScheduler {

    private const val ACTION = "com.telnotro.app.SWITCH_ALARM"
    private const val REQ_CODE = 7301
    const val NEXT_AT = "switch_next_at"

    /**
     * Calls from different threads run one at a time.
     */
    @Synchronized
    fun reschedule(context: Context) {
        val ctx = context.applicationContext
        // Runs before the rules are read. A failure is swallowed so the alarm and worker still get
        // armed.
        runCatching { SwitchEngine.apply(ctx) }           // state machine tick
        val store = LocalStore(ctx)
        val now = System.currentTimeMillis()
        // Earliest pending transition across all rules; null when no rule has one.
        val nextAt = store.loadAutomaticSwitchingRulesLocally()
            .mapNotNull { rule -> SwitchEngine.nextTransition(rule, now) }
            .minOrNull()

        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Same request code, action and target on every call, so this matches any alarm already
        // armed. Setting it replaces that alarm and cancel removes it, so at most one is armed.
        val pi = PendingIntent.getBroadcast(
            ctx, REQ_CODE,
            Intent(ctx, SwitchReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        if (nextAt == null) {
            am.cancel(pi)
            store.setRawPref(NEXT_AT, null)
        } else {
            store.setRawPref(NEXT_AT, nextAt.toString())
            // Prefer an exact alarm; use the inexact one when exact alarms
            // aren't allowed or scheduling the exact one fails.
            val exactOk = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
            val scheduled = runCatching {
                if (exactOk) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi)
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi)
            }
            // If the fallback also fails, no alarm is armed and the periodic worker is the only
            // tick left.
            if (scheduled.isFailure) {
                runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi) }
            }
        }
        ensureWorker(ctx, needed = store.loadAutomaticSwitchingRulesLocally().any { it.active })
    }

    /** Runs at WorkManager cadence: safety-net tick + housekeeping flush. */
    fun tick(context: Context) {
        reschedule(context)
        // Flush pending switch results and refresh the offers list.
        val session = AuthStore(context).load() ?: return
        val token = session.token ?: return
        runCatching {
            AutomaticOfferSwitchingClient(com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL, token, context).syncPending()
            OffersClient(com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL, token, context).list()
        }
    }

    private fun ensureWorker(context: Context, needed: Boolean) {
        val wm = WorkManager.getInstance(context)
        if (!needed) {
            wm.cancelUniqueWork(SwitchWorker.NAME)
            return
        }
        // KEEP leaves an already-enqueued worker as it is, so repeated calls don't restart its
        // 15-minute period, which is WorkManager's minimum.
        wm.enqueueUniquePeriodicWork(
            SwitchWorker.NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SwitchWorker::class.java, 15, TimeUnit.MINUTES).build()
        )
    }
}
