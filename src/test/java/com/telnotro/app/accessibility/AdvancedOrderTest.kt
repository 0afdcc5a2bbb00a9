package com.telnotro.app.accessibility

import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.Phone
import com.telnotro.app.execution.UssdRunner
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.carrier.CarrierNetwork
import stubs.carrier.CarrierNetwork.Purchase
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class AdvancedOrderTest {

    @After
    fun tearDown() {
        // Unbinds the service after each test, so its poller does not carry into the next one.
        Phone.disconnect()
    }

    @Test
    fun advancedOrderRetriesTheConnectionSwitchesRouteAndFinishes() {
        val app = Phone.setUp()
        val store = LocalStore(app)
        store.saveTokenBalance(3)
        // The row's provider_code matches the transactionCode passed below. The run's outcome
        // therefore lands on this row, which is read back by index 0.
        store.saveCachedTransactions(JSONArray().put(
            JSONObject().put("provider_code", "QK3").put("status", "PENDING")
                .put("customer_phone", "0712345678").put("offer_name", "250MB Daily").put("amount", 20),
        ).toString())
        val dialog = Phone.connectService().second
        // The first dial is lost; the primary route names a category the menu does not have.
        CarrierNetwork.dropNext(1)
        // The single alternative route shares the start code *188# and has priority 1.
        val routes = JSONObject().put("start_code", "*188#").put("alt_routes", JSONArray().put(
            JSONObject().put("start_code", "*188#").put("ussd_pattern", "*188*6*1*1*PH#").put("priority", 1),
        ))

        val refusal = UssdRunner.startAdvanced(
            app, "*188*6*4*1*PH#", "0712345678", 1, routes, transactionCode = "QK3",
        )

        // A null return means the run was accepted rather than refused.
        assertNull(refusal)
        // Waits for all three conditions together: the service is idle, the dialog has closed, and
        // the cached row has turned SUCCESSFUL.
        Phone.waitFor { TelnoTroAccessibilityService.isIdle() && !dialog.isShowing &&
            JSONArray(store.cachedTransactionsJson()).getJSONObject(0).getString("status") == "SUCCESSFUL" }
        // Three dials of *188#: the one that was dropped, the retry on the primary pattern, and
        // the alternative route.
        assertEquals(listOf("*188#", "*188#", "*188#"), CarrierNetwork.dialed)
        assertEquals(listOf(Purchase("250MB Daily", 20, "0712345678")), CarrierNetwork.purchases)
        assertTrue(TelnoTroAccessibilityService.progress.startsWith("SUCCESSFUL"))
        // The balance goes from 3 to 2: one token is spent for the one successful order.
        assertEquals(2, store.cachedTokenBalance())
    }
}
