/*
 * Turns a booked retry alarm into WorkManager work. book puts the order's offer, code, recipient
 * and attempt number on a broadcast PendingIntent and sets it for a wall-clock time. When it
 * fires, onReceive reads those extras back and enqueues an AutoRetryWorker with the same input
 * keys. cancel removes the alarm. Booking, firing and cancelling must all use the same code and
 * attempt pair, because that pair identifies both the alarm and the enqueued work.
 */
package com.telnotro.app.execution

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

/**
 * Receives a booked auto-retry alarm ([ACTION]) and enqueues a one-shot
 * [AutoRetryWorker] for that order and attempt.
 */
class AutoRetryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appCtx = context.applicationContext
        val code = intent.getStringExtra("code") ?: ""
        // A blank code cannot name an order or a unique work entry, so the alarm is dropped.
        if (code.isBlank()) return
        val done = intent.getIntExtra("done", 0)
        // KEEP under this name means a repeated delivery for the same code and attempt adds no
        // second job while the first is still queued or running. The name differs from the delayed
        // work's name used by AutoRetry.
        WorkManager.getInstance(appCtx).enqueueUniqueWork(
            "auto_retry_now_${code}_$done",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AutoRetryWorker>()
                .setInputData(
                    workDataOf(
                        "offer" to (intent.getStringExtra("offer") ?: ""),
                        "code" to code,
                        "to" to (intent.getStringExtra("to") ?: ""),
                        "done" to done,
                    ),
                )
                .build(),
        )
    }

    companion object {
        /** Action of the retry alarm's PendingIntents. */
        private const val ACTION = "com.telnotro.app.AUTO_RETRY"

        private fun pending(context: Context, code: String, done: Int, extras: (Intent) -> Unit = {}): PendingIntent {
            // The data URI differs per code and attempt, so alarms for different attempts do not
            // match or replace each other. Extras take no part in that matching, which lets cancel
            // rebuild the intent without them.
            val i = Intent(context, AutoRetryReceiver::class.java)
                .setAction(ACTION).setData(Uri.parse("telnotro://retry/$code/$done"))
            extras(i)
            // FLAG_UPDATE_CURRENT makes rebooking the same pair overwrite its earlier extras. The
            // request code is the hash of "code:done".
            return PendingIntent.getBroadcast(
                context, (code + ":" + done).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Book a one-time alarm for a retry attempt — exact when the OS allows
         * exact alarms, approximate otherwise. Failures are swallowed.
         */
        fun book(context: Context, offerId: String, code: String, to: String, done: Int, atMs: Long) {
            try {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val pi = pending(context, code, done) {
                    it.putExtra("offer", offerId)
                    it.putExtra("code", code)
                    it.putExtra("to", to)
                    it.putExtra("done", done)
                }
                // Below API 31, exact alarms need no permission check.
                val canExact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
                try {
                    // If the exact call throws, the catch books the same alarm as an approximate
                    // one.
                    if (canExact) am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, atMs, pi,
                    ) else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
                } catch (_: Throwable) {
                    // Fall back to an approximate alarm.
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
                }
            } catch (_: Throwable) {
                // Booking the alarm is best-effort.
            }
        }

        /** Cancel a booked retry alarm. */
        fun cancel(context: Context, code: String, done: Int) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pending(context, code, done))
        }
    }
}
