/*
 * Drives retryExpressRow, the express retry of one cached transaction row, against the simulated
 * carrier. setUp seeds two offers with distinct dial codes, three tokens, and one PENDING row
 * under code QK1 for the customer. Each test dials the 250MB offer's code, then reads the row back
 * from the cached transactions JSON to see what the retry wrote into it.
 */
package com.telnotro.app.execution

import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.ChainOffer
import com.telnotro.app.network.OfferDto
import com.telnotro.app.transactions.retryExpressRow
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.carrier.CarrierNetwork
import stubs.carrier.CarrierNetwork.Purchase
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class ExpressDialTest {

    private val customer = "0712345678"
    private lateinit var store: LocalStore

    @Before
    fun setUp() {
        val app = Phone.setUp()
        store = LocalStore(app)
        store.saveTokenBalance(3)
        // d2 is only reached through the fallback chain in the second test; the first test buys d1
        // alone.
        store.saveOfferLocally(OfferDto("d2", "*188*6*1*2*PH#", "1GB 1 Hour", 19, "Data"))
        store.saveOfferLocally(OfferDto("d1", "*188*6*1*1*PH#", "250MB Daily", 20, "Data"))
        store.saveCachedTransactions(JSONArray().put(
            JSONObject().put("provider_code", "QK1").put("status", "PENDING")
                .put("customer_phone", customer).put("offer_name", "250MB Daily").put("amount", 20),
        ).toString())
    }

    /**
     * The first and only cached row, parsed again on every call so it shows what the code under
     * test wrote back, not the row seeded in setUp.
     */
    private fun row() = JSONArray(store.cachedTransactionsJson()).getJSONObject(0)

    @Test
    fun expressDialOfAnOfferRecordsTheResultConsumesATokenAndLogsTheReply() {
        val ok = Phone.run { retryExpressRow(Phone.app, "*188*6*1*1*PH#", customer, "QK1") }

        assertTrue(ok)
        assertEquals(listOf(Purchase("250MB Daily", 20, customer)), CarrierNetwork.purchases)
        assertEquals("SUCCESSFUL", row().getString("status"))
        // Exactly one token is consumed by the dial: 3 were seeded and 2 remain.
        assertEquals(2, store.cachedTokenBalance())
        assertTrue(store.responseLog().responses("QK1").any { "successfully bought 250MB Daily" in it.text })
    }

    @Test
    fun anAlreadyRecommendedOfferFallsBackThroughTheChain() {
        // Another sale already gave this customer the 250MB bundle today.
        CarrierNetwork.dial("*188*6*1*1*$customer#")
        // The chain for d1 holds only d2, at position 1. The carrier has already served this
        // customer the d1 bundle, so the retry has to reach d2 to succeed.
        store.fallbackConfigs().save("d1", listOf(ChainOffer("d2", "1GB 1 Hour", 19, "Data", "1 Hour", true, "*188*6*1*2*PH#", 1)))

        val ok = Phone.run { retryExpressRow(Phone.app, "*188*6*1*1*PH#", customer, "QK1") }

        assertTrue(ok)
        // Only the last purchase is checked, because the list also holds the d1 purchase dialed by
        // hand above.
        assertEquals(Purchase("1GB 1 Hour", 19, customer), CarrierNetwork.purchases.last())
        assertEquals("SUCCESSFUL", row().getString("status"))
        // The reply saved on the row names the fallback offer, not the offer that was dialed
        // first.
        assertTrue(row().getString("ussd_response").contains("1GB 1 Hour"))
    }
}
