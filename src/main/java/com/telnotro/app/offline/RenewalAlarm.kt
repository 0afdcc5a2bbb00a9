package com.telnotro.app.offline

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal

/**
 * Arms an alarm (exact when allowed) for the next scheduled renewal that needs
 * attention. When it fires, [RenewalAlarmReceiver] re-arms it and enqueues
 * [ScheduledRenewalWorker].
 */
object RenewalAlarm {
    private const val ACTION = "com.telnotro.app.RENEWAL_ALARM"
    /** Retry delay for renewals in PENDING_NETWORK. */
    const val RETRY_MILLIS = 5 * 60 * 1000L

    /** Earliest moment any renewal needs attention, or null if there are none. */
    fun nextAt(items: List<ScheduledRenewal>, now: Long): Long? =
        items.mapNotNull {
            when {
                it.status == "SCHEDULED" ->
                    RenewalSchedule.parse(it.scheduledDateTime)?.let { t -> if (t <= now) now + 15_000 else t }
                // Network-pending renewals are retried every 5 minutes whatever their stored time.
                it.status == "PENDING_NETWORK" -> now + RETRY_MILLIS
                else -> null
            }
        }.minOrNull()

    /** (Re)arms the alarm for the next renewal that needs attention, or cancels it. */
    @Synchronized
    fun reschedule(context: Context) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Same request code, component and action each call, so this refers to one alarm: setting
        // replaces it and cancel clears it.
        val intent = PendingIntent.getBroadcast(
            app, 7302,
            Intent(app, RenewalAlarmReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val due = nextAt(LocalStore(app).loadScheduledRenewals(), System.currentTimeMillis())
        if (due == null) {
            am.cancel(intent)
            return
        }
        try {
            // Without exact-alarm permission on API 31+, setExact throws, so an inexact alarm is
            // used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, intent)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, intent)
            }
        } catch (e: Throwable) {
            // If even that fails, no alarm is armed until the next reschedule.
            runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, intent) }
        }
    }
}
