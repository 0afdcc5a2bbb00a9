package com.telnotro.app.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * Receives incoming SMS and hands the joined message to [SmsPipeline].
 *
 * The work runs off the main thread via goAsync.
 */
class EbSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (parts.isEmpty()) return
        // A message with no sender address is dropped.
        val from = parts.first().originatingAddress ?: return
        // Parts are joined in order into one body; a part with no body adds nothing.
        val body = parts.joinToString(separator = "") { it.messageBody ?: "" }
        // The SMS clock, not now() — the async hop never lengthens an age.
        val receivedAt = parts.first().timestampMillis.takeIf { it > 0 } ?: System.currentTimeMillis()

        // The finally block always calls finish, even when process throws, so the broadcast is
        // released.
        val pending = goAsync()
        Thread {
            try {
                SmsPipeline.process(context, from, body, receivedAt, "broadcast")
            } finally {
                pending.finish()
            }
        }.start()
    }
}
