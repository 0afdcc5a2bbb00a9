package com.telnotro.app.sms

import android.content.Context
import android.net.Uri
import android.database.Cursor
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.telnotro.app.data.LocalStore
import com.telnotro.app.offline.NetworkState
import com.telnotro.app.offline.OfflineRunner
import java.util.concurrent.TimeUnit

/**
 * Periodic poll of the SMS inbox over a lookback window, feeding messages to the pipeline.
 *
 * Policy:
 *   • every message in the window → must pass [SmsPolicy.classify] (M-Pesa or authorized sender).
 */
class SmsPollingWorker(
    private val context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        val store = LocalStore(context)
        // Respect the on/off switch the admin UI toggles; skip the poll entirely when off.
        if (!store.serviceOn()) return Result.success()
        // Run the offline runner when the device has no connectivity.
        if (!NetworkState.isOnline(context)) {
            // The inbox poll still runs after the offline tick.
            OfflineRunner.tick(context)
        }
        // SMS "date" is in epoch milliseconds. The cutoff is bound as a string argument.
        val cutoff = System.currentTimeMillis() - LOOKBACK_MS
        val selection = "date > ?"
        val selectionArgs = arrayOf(cutoff.toString())
        val projection = arrayOf("_id", "address", "body", "date")
        var cursor: Cursor? = null

        try {
            // A query failure, such as a SecurityException without SMS read access, is swallowed.
            // The run then processes nothing and still reports success.
            cursor = context.contentResolver.query(
                Uri.parse("content://sms/inbox"),
                projection,
                selection,
                selectionArgs,
                "date DESC"
            )
        } catch (_: Throwable) {
            // Inbox not readable — leave the cursor null.
        }

        // The allowlist is read once per run, so edits take effect on the next poll.
        val authorized = store.loadAuthorizedSenders()
        cursor?.use {
            val addressIdx = it.getColumnIndex("address")
            val bodyIdx = it.getColumnIndex("body")
            val dateIdx = it.getColumnIndex("date")
            while (it.moveToNext()) {
                val address = if (addressIdx != -1) it.getString(addressIdx) else ""
                val body = if (bodyIdx != -1) it.getString(bodyIdx) else ""
                // A missing date becomes 0, and the check below then skips that row.
                val ts = if (dateIdx != -1) it.getLong(dateIdx) else 0L
                // Re-apply the lookback cutoff in code.
                if (System.currentTimeMillis() - ts > LOOKBACK_MS) continue
                // Each accepted message is handed over again on every run while it stays in the
                // window. At 15 minutes that is up to 48 times in 12h.
                if (SmsPolicy.classify(address ?: "", body, authorized) !is SmsDecision.Accept) continue
                SmsPipeline.process(
                    context,
                    address,
                    body,
                    ts.takeIf { t -> t > 0 },
                    "poll"
                )
            }
        }
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "SmsPollingWork"

        /** Lookback window for the inbox query (12h). */
        const val LOOKBACK_MS = 12 * 60 * 60 * 1000L

        fun schedule(context: Context) {
            // Every 15 minutes, the WorkManager minimum for periodic work.
            val request = PeriodicWorkRequest.Builder(
                SmsPollingWorker::class.java, 15, TimeUnit.MINUTES
            ).build()

            // UPDATE keeps the single named schedule, so calling this again does not add a second
            // periodic job.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }
}
