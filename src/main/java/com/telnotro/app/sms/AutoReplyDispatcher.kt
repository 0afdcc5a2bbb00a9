/*
 * Sends auto-reply SMS messages. send looks up a stored action by id and stops if the phone is
 * blank or the action is missing or disabled. Otherwise it fills the action's angle-style and
 * brace-style placeholders and passes the text to sendText. sendText checks the SEND_SMS
 * permission and picks an SmsManager bound to the configured auto-reply SIM when the device has
 * two lines. It sends long text as a multipart message.
 */
package com.telnotro.app.sms

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import com.telnotro.app.data.LocalStore
import com.telnotro.app.sim.SimLines
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AutoReplyDispatcher {
    /**
     * The default date is formatted when each call is made, in the device locale. The function
     * returns nothing, so callers cannot tell whether the SMS was sent.
     */
    fun send(
        context: Context,
        actionId: String,
        phone: String,
        firstName: String = "Customer",
        surname: String = "",
        mpesaCode: String = "N/A",
        offerName: String = "Offer",
        amount: String = "0",
        offerPrice: String = "0",
        date: String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()),
    ) {
        if (phone.isBlank()) return
        val action = LocalStore(context).loadAutoReplyActions().firstOrNull { it.id == actionId } ?: return
        if (!action.enabled) return
        // Every occurrence of each placeholder is replaced, and a blank first name becomes
        // "Customer" in both styles. A template without placeholders is sent unchanged.
        val message = action.message
            .replace("<firstName>", firstName.ifBlank { "Customer" })
            .replace("<surname>", surname)
            .replace("<mpesaCode>", mpesaCode)
            .replace("<amount>", amount)
            .replace("<offerName>", offerName)
            .replace("<offerPrice>", offerPrice)
            // Brace-style placeholders are substituted as well.
            .replace("{firstName}", firstName.ifBlank { "Customer" })
            .replace("{phone}", phone)
            .replace("{offerName}", offerName)
            .replace("{amount}", amount)
            .replace("{date}", date)
        sendText(context, phone, message)
    }

    /** Send arbitrary text through the selected auto-reply SIM. Returns success. */
    fun sendText(context: Context, phone: String, message: String): Boolean {
        if (phone.isBlank() || message.isBlank()) return false
        if (context.checkSelfPermission(android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.w("AutoReply", "SEND_SMS permission not granted; reply not sent")
            return false
        }
        // The settings and the SIM count are read outside runCatching, so an exception from them
        // propagates instead of producing false.
        val autoReplySim = LocalStore(context).loadSettings().autoReplySim
        val dual = SimLines.isDual(context)
        return runCatching {
            val subscriptionId = SimLines.subscriptionFor(context, autoReplySim)
            // On API 31 and above, the system service manager is narrowed to the subscription only
            // on dual-SIM devices, and it falls back to the base manager if
            // createForSubscriptionId throws. Older APIs use the deprecated static factories
            // instead.
            val manager = if (Build.VERSION.SDK_INT >= 31) {
                val base = context.getSystemService(SmsManager::class.java) ?: error("no SmsManager")
                if (dual) runCatching { base.createForSubscriptionId(subscriptionId) }.getOrDefault(base) else base
            } else {
                @Suppress("DEPRECATION")
                if (dual) SmsManager.getSmsManagerForSubscriptionId(subscriptionId) else SmsManager.getDefault()
            }
            // divideMessage splits text that does not fit in one SMS. For example, a 200-character
            // GSM-alphabet message yields two parts and goes through sendMultipartTextMessage.
            val parts = manager.divideMessage(message)
            if (parts.size > 1) {
                manager.sendMultipartTextMessage(phone, null, parts, null, null)
            } else {
                manager.sendTextMessage(phone, null, message, null, null)
            }
            // True means only that the send call returned without throwing. No sent or delivery
            // intents are passed, so delivery is never confirmed here.
            true
        }.onFailure { Log.w("AutoReply", "SMS not sent: ${it.message}") }.getOrDefault(false)
    }
}
