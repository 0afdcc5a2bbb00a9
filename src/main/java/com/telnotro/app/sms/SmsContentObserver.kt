package com.telnotro.app.sms

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import com.telnotro.app.data.LocalStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Watches the SMS inbox provider and hands the newest message to [SmsPipeline].
 */
class SmsContentObserver(
    private val context: Context,
    handler: Handler,
) : ContentObserver(handler) {

    // Id of the last inbox row handed on; kept in memory only.
    private var lastId: Long = -1L

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        // Query the provider off the handler's thread.
        WORKER.execute { runCatching { pollNewSms() } }
    }

    private fun pollNewSms() {
        // Does nothing while the service is switched off.
        if (!LocalStore(context).serviceOn()) return

        // A failing query, such as one without read permission, returns null here and the poll
        // ends quietly.
        val newest = runCatching {
            context.contentResolver.query(
                Uri.parse("content://sms/inbox"),
                arrayOf("_id", "address", "body", "date"),
                null,
                null,
                "date DESC LIMIT 3",
            )
        }.getOrNull() ?: return

        newest.use { c ->
            val idCol = c.getColumnIndex("_id")
            val addressCol = c.getColumnIndex("address")
            val bodyCol = c.getColumnIndex("body")
            val dateCol = c.getColumnIndex("date")
            if (!c.moveToFirst()) return
            // Without an _id column, id is -1, which equals the initial lastId, so nothing is
            // passed on.
            val id = if (idCol != -1) c.getLong(idCol) else -1L
            // Only the newest message is handled.
            if (id == lastId) return
            // Set before the age check, so an old newest row is still recorded and skipped on
            // later changes.
            lastId = id
            val sender = if (addressCol != -1) c.getString(addressCol) else ""
            val body = if (bodyCol != -1) c.getString(bodyCol) else ""
            // A missing date column gives 0, which the ten-minute check then drops.
            val date = if (dateCol != -1) c.getLong(dateCol) else 0L

            // Ignore messages older than ten minutes.
            if (System.currentTimeMillis() - date > 10 * 60_000L) return

            SmsPipeline.process(context, sender, body, date.takeIf { it > 0 }, "observer")
        }
    }

    private companion object {
        /**
         * Every poll runs on this single thread, so polls never overlap and lastId is only touched
         * from one thread.
         */
        val WORKER: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "sms-observer")
        }
    }
}
