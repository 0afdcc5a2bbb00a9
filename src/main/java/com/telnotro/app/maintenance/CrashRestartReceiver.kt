package com.telnotro.app.maintenance

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telnotro.app.MainActivity
import com.telnotro.app.data.LocalStore

/**
 * Brings the app back some time after an uncaught crash, but not in a loop:
 * [Watchdog.shouldRelaunch] decides from the time of the last relaunch.
 */
class CrashRestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val app = context.applicationContext
        // Keeps the broadcast alive while the work runs off the main thread. `finish` must always
        // be called, hence the `finally`.
        val pending = goAsync()
        Thread {
            try {
                // Runs before the relaunch check, so it happens even when a relaunch is refused.
                Watchdog.ensure(app)
                val store = LocalStore(app)
                val now = System.currentTimeMillis()
                val last = store.rawPref(LAST_RELAUNCH)?.toLongOrNull() ?: 0L
                // Returning here still reaches the `finally`.
                if (!Watchdog.shouldRelaunch(last, now)) return@Thread
                // Stamped before the start is tried, so even a failed start counts toward the next
                // check.
                store.setRawPref(LAST_RELAUNCH, now.toString())

                runCatching {
                    app.startActivity(
                        Intent(app, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object {
        private const val ACTION = "com.telnotro.app.CRASH_RESTART"
        private const val LAST_RELAUNCH = "crash_last_relaunch"

        /**
         * Book a restart [afterMillis] from now. A single request code, so booking
         * again simply moves the pending restart.
         */
        fun book(context: Context, afterMillis: Long = 3_000L) {
            // If booking fails, no restart happens and nothing is reported.
            runCatching {
                val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The same request code and intent, with `FLAG_UPDATE_CURRENT`, make a new booking
                // replace the pending one.
                val pending = PendingIntent.getBroadcast(
                    context,
                    7311,
                    Intent(context, CrashRestartReceiver::class.java).setAction(ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                // `RTC_WAKEUP` can wake the device. On newer Android, `set` is not exact, so the
                // restart may come later than asked.
                alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + afterMillis, pending)
            }
        }
    }
}
