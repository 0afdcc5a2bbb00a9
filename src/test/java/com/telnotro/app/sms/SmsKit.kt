package com.telnotro.app.sms

import android.Manifest
import android.app.Application
import android.os.Looper
import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.Phone
import com.telnotro.app.network.TestPhone
import com.telnotro.app.network.OfferDto
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import stubs.sms.ContactsProviderStandIn
import stubs.sms.SmsProviderStandIn

/**
 * What the SMS tests share: the phone's SMS and contacts providers, the permissions the app holds
 * on a set-up phone, sample M-PESA messages and waits on the activity log and sent SMS.
 */
class SmsKit {
    val app: Application = ApplicationProvider.getApplicationContext()
    val inbox: SmsProviderStandIn = SmsProviderStandIn.register()
    val contacts: ContactsProviderStandIn = ContactsProviderStandIn.register()

    init {
        // A fresh WorkManager and local database, the carrier's SIM, the backend stand-in, a connection.
        Phone.setUp()
        TestPhone.prepare(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.BROADCAST_SMS,
        )
        // Clears the sent-SMS record left by an earlier test, so lastSent sees only this test's
        // messages.
        ShadowSmsManager.reset()
    }

    /**
     * Declared after init, and Kotlin runs initializers in textual order, so the store opens only
     * after Phone.setUp has made a fresh database.
     */
    val store = LocalStore(app)

    /** One active offer per price, each a carrier bundle (`*188*6*1*<n>*PH#`, n from 1). */
    fun offers(vararg prices: Int) = store.saveCachedOffers(
        prices.mapIndexed { i, p -> OfferDto(id = "offer$p", code = "*188*6*1*${i + 1}*PH#", name = "Bundle $p", price = p, product = "data") },
    )

    /** The last SMS the app sent (number to text), as Robolectric's SmsManager recorded it. */
    fun lastSent(): Pair<String, String>? {
        val shadow = shadowOf(app.getSystemService(SmsManager::class.java))
        // The one-part record is returned first; the multipart record is used only when there is
        // no one-part one.
        shadow.lastSentTextMessageParams?.let { return it.destinationAddress to it.text }
        return shadow.lastSentMultipartTextMessageParams?.let { it.destinationAddress to it.parts.joinToString("") }
    }

    /** Waits (main looper running) until the activity log has an entry with [result]. */
    fun awaitLog(result: String): SmsActivityLog.Entry =
        await("'$result' in the activity log") { SmsActivityLog.recent(app).firstOrNull { it.result == result } }

    /** Waits (main looper running) until the app has sent an SMS to [phone]. */
    fun awaitSent(phone: String): String = await("an SMS to $phone") { lastSent()?.takeIf { it.first == phone }?.second }

    /** Polls [value] (main looper running) until it is non-null; fails after [timeoutMs]. */
    fun <T : Any> await(what: String, timeoutMs: Long = 10_000, value: () -> T?): T {
        // The deadline comes from the wall clock; with the 20 ms sleep, the default 10 s allows
        // roughly 500 checks.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The value is checked before the deadline, so a value present on the last pass is
            // still returned.
            value()?.let { return it }
            // On timeout, the error message carries the recent activity log, which shows where the
            // flow stopped.
            check(System.currentTimeMillis() < end) { "no $what; log: ${SmsActivityLog.recent(app)}" }
            // Runs the tasks queued on the main looper, so work the app posted there can progress
            // between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        /** A Send-Money receipt: [code] Ksh[amount] from JOHN DOE [phone]. */
        fun mpesa(code: String, amount: Int, phone: String = "0712345678") =
            "$code Confirmed. You have received Ksh$amount.00 from JOHN DOE $phone on 14/12/26 at 10:15 PM. " +
                "New M-PESA balance is Ksh1,250.00. Transaction cost, Ksh0.00."
    }
}
