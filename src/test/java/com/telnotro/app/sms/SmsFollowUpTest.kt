/*
 * Covers what follows a sale. A carrier confirmation SMS is matched to a cached pending
 * transaction, and the engage bot's reply dialogue either schedules a renewal or answers a top-up
 * from an authorized sender. A due renewal runs when its alarm fires. Each test sends SMS with
 * IncomingSms.broadcast and then waits on the sent-SMS record, the activity log or the local
 * store, so every step sees the state the previous one left.
 */
package com.telnotro.app.sms

import android.app.AlarmManager
import android.telephony.SmsManager
import com.telnotro.app.engage.EngageBot
import com.telnotro.app.model.AppSettings
import com.telnotro.app.model.AuthorizedSender
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.offline.RenewalAlarm
import com.telnotro.app.offline.RenewalSchedule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.carrier.CarrierNetwork
import stubs.carrier.CarrierNetwork.Purchase
import stubs.carrier.ShadowCarrierTelephonyManager
import stubs.sms.IncomingSms
import stubs.sms.SmsManagerStandIn
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SmsManagerStandIn::class, ShadowCarrierTelephonyManager::class])
class SmsFollowUpTest {

    /** Waits until the last one-part or multipart SMS the app sent went to [phone] and contains [text]. */
    private fun SmsKit.awaitSentText(phone: String, text: String): String = await("'$text' sent to $phone") {
        // Unlike SmsKit.lastSent, this checks both the one-part and the multipart record and takes
        // whichever matches. A long reply split into parts is therefore found even when a one-part
        // SMS was also sent.
        val shadow = shadowOf(app.getSystemService(SmsManager::class.java))
        listOfNotNull(
            shadow.lastSentTextMessageParams?.let { it.destinationAddress to it.text },
            shadow.lastSentMultipartTextMessageParams?.let { it.destinationAddress to it.parts.joinToString("") },
        ).firstOrNull { it.first == phone && it.second.contains(text) }?.second
    }

    @Test
    fun confirmationSmsIsAttachedToItsTransaction() {
        val kit = SmsKit()
        kit.store.saveTokenBalance(3) // marking a sale successful needs tokens
        // The confirmation SMS names no transaction code, and the only field it shares with this
        // pending row is the customer's number.
        kit.store.saveCachedTransactions(JSONArray().put(
            JSONObject().put("provider_code", "SLM1C2D3E4").put("status", "PENDING").put("customer_phone", "0712345678")
                .put("amount", 20).put("received_at", Instant.now().toString()),
        ).toString())

        IncomingSms.broadcast(kit.app, "SAFARICOM", "You have successfully bought 250MB Daily for 0712345678. Thank you for choosing Safaricom.")

        assertEquals("saved with transaction SLM1C2D3E4", kit.awaitLog("CONFIRMATION").detail)
        assertTrue(kit.store.responseLog().confirmations("SLM1C2D3E4").single().body.contains("250MB Daily"))
        // Attaching the confirmation also moves the cached row from PENDING to SUCCESSFUL.
        assertEquals("SUCCESSFUL", JSONArray(kit.store.cachedTransactionsJson()).getJSONObject(0).getString("status"))
    }

    @Test
    fun recommendedResultOffersChoicesAndTheReplySchedulesARenewal() {
        val kit = SmsKit()
        kit.store.saveSettings(AppSettings(advancedMode = false, engageBot = true))
        kit.offers(20)
        kit.store.saveTokenBalance(3)
        // The customer already had 250MB Daily today, so the carrier answers "already recommended".
        CarrierNetwork.purchases += Purchase("250MB Daily", 20, "0712345678")

        IncomingSms.broadcast(kit.app, "MPESA", SmsKit.mpesa("SLN1C2D3E4", 20))
        // Each reply is sent only after the prompt it answers has gone out, so the bot's session
        // is at the step that reads it: 3 asks for a time, and 08:30 sets it.
        kit.awaitSentText("0712345678", "Reply 3 to schedule")
        IncomingSms.broadcast(kit.app, "0712345678", "3")
        kit.awaitSentText("0712345678", "At what time")
        IncomingSms.broadcast(kit.app, "0712345678", "08:30")

        val renewal = kit.await("the renewal") { kit.store.loadScheduledRenewals().singleOrNull { it.status == "SCHEDULED" } }
        assertEquals("0712345678" to "offer20", renewal.customerPhone to renewal.offerId)
        // The reply 08:30 becomes a time later than now, so the renewal lies in the future
        // whatever hour the test runs.
        assertTrue(renewal.scheduledTimestamp > System.currentTimeMillis())
    }

    @Test
    fun topUpSmsFromAnAuthorizedSenderRecommendsOffers() {
        val kit = SmsKit()
        kit.store.saveSettings(AppSettings(engageBot = true))
        kit.offers(20, 10)
        kit.store.saveAuthorizedSender(AuthorizedSender("a1", "Top-ups", "TOPUPS"))
        // Puts the session straight into the recommended state for the first cached offer, the Ksh
        // 20 one, without going through a payment and a dial.
        EngageBot.onRecommended(kit.app, "0712345678", kit.store.cachedOffers().first(), "SLP1C2D3E4")
        IncomingSms.broadcast(kit.app, "0712345678", "2")
        kit.awaitSentText("0712345678", "Please top up")

        // The sender id matches the saved authorized sender, so this top-up SMS is acted on for
        // the customer's number.
        IncomingSms.broadcast(kit.app, "TOPUPS", "Airtime top-up of Ksh50.00 for 0712345678 was successful.")

        assertTrue(kit.awaitSentText("0712345678", "Bundle 10").isNotEmpty())
        // There is one session for the number, and it is now OFFERED.
        assertEquals("OFFERED", EngageBot.sessions(kit.app).single().state)
    }

    @Test
    fun dueRenewalIsDialedWhenItsAlarmFires() {
        val kit = SmsKit()
        kit.store.saveSettings(AppSettings(advancedMode = false))
        kit.offers(20)
        kit.store.saveTokenBalance(3)
        // The renewal fell due a minute ago, so firing the alarm that reschedule sets runs it at
        // once.
        val at = System.currentTimeMillis() - 60_000
        kit.store.saveScheduledRenewal(ScheduledRenewal("R1", "0712345678", "offer20", "Bundle 20",
            RenewalSchedule.format(at), at, false, 1, status = "SCHEDULED", createdAt = at, lastResult = null))

        RenewalAlarm.reschedule(kit.app)
        val alarm = shadowOf(kit.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // Sending the alarm's PendingIntent does what AlarmManager would do when the alarm goes
        // off.
        alarm.operation!!.send()

        val done = kit.await("the renewal run", 30_000) {
            // The wait goes past both SCHEDULED and EXECUTING, so the status read here is the
            // run's final one.
            kit.store.loadScheduledRenewals().single().takeIf { it.status != "SCHEDULED" && it.status != "EXECUTING" }
        }
        assertEquals(listOf(Purchase("250MB Daily", 20, "0712345678")), CarrierNetwork.purchases)
        assertEquals("SUCCESSFUL", done.status)
    }
}
