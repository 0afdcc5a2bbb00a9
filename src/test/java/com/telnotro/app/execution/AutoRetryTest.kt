/*
 * Drives the automatic retry of a failed express order from start to finish. The carrier has too
 * little airtime at first, so runExpress fails. AutoRetry.afterFailure then stores a RETRY_WAIT
 * renewal keyed "retrywait:" plus the code and schedules an alarm. Firing that alarm's saved
 * intent into AutoRetryReceiver redials once airtime is available. This marks the cached
 * transaction SUCCESSFUL and removes the wait row.
 */
package com.telnotro.app.execution

import android.app.AlarmManager
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.OfferDto
import com.telnotro.app.utils.ExpressUssd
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
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class AutoRetryTest {

    @Test
    fun aFailedExpressOrderWaitsItsIntervalThenTheAlarmRedialsIt() {
        val app = Phone.setUp()
        val store = LocalStore(app)
        val customer = "0712345678"
        // Tokens are needed before any USSD run may go ahead.
        store.saveTokenBalance(3)
        store.saveSettings(store.loadSettings().copy(advancedMode = false))
        store.saveOfferLocally(OfferDto("d1", "*188*6*1*1*PH#", "250MB Daily", 20, "Data"))
        store.saveCachedTransactions(JSONArray().put(
            JSONObject().put("provider_code", "QK4").put("status", "PENDING")
                .put("customer_phone", customer).put("offer_name", "250MB Daily").put("amount", 20),
        ).toString())
        // 5 is below the bundle's price of 20, so the first dial fails.
        CarrierNetwork.airtime = 5

        val failed = Phone.run { UssdRunner.runExpress(app, "*188*6*1*1*PH#", customer, 1, transactionCode = "QK4", offerId = "d1") }
        // The failed run's state and evidence, read through ExpressUssd, decide how AutoRetry
        // schedules the retry.
        AutoRetry.afterFailure(app, store, "d1", "QK4", customer, ExpressUssd.stateOf(failed), ExpressUssd.evidenceOf(failed), 0)

        assertEquals("RETRY_WAIT", store.loadScheduledRenewals().single { it.id == "retrywait:QK4" }.status)
        // Takes the scheduled alarm and delivers its saved intent directly, instead of waiting out
        // the interval.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // Raising airtime before the alarm fires lets the redial succeed.
        CarrierNetwork.airtime = 500
        AutoRetryReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)

        // Waits for the redial to mark the cached row SUCCESSFUL; only one purchase goes through,
        // and the wait row is removed.
        Phone.waitFor { JSONArray(store.cachedTransactionsJson()).getJSONObject(0).getString("status") == "SUCCESSFUL" }
        assertEquals(1, CarrierNetwork.purchases.size)
        assertTrue(store.loadScheduledRenewals().none { it.id == "retrywait:QK4" })
    }
}
