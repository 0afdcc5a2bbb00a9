package com.telnotro.app.sms

import com.telnotro.app.model.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.CarrierNetwork.Purchase
import stubs.carrier.ShadowCarrierTelephonyManager
import stubs.sms.IncomingSms
import stubs.sms.SmsManagerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SmsManagerStandIn::class, ShadowCarrierTelephonyManager::class])
class SmsSaleTest {

    @Test
    fun paymentSmsBecomesADialedRecordedRepliedAndSyncedExpressSale() {
        val kit = SmsKit()
        kit.store.saveSettings(AppSettings(advancedMode = false))
        kit.offers(20) // the carrier's 250MB Daily
        kit.store.saveTokenBalance(3)
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        kit.store.setDeviceToken(BackendStandIn.deviceTokenFor("ann@shop.test"))

        IncomingSms.broadcast(kit.app, "MPESA", SmsKit.mpesa("SLG1C2D3E4", 20))

        assertTrue(kit.awaitSent("0712345678").contains("was successful"))
        assertTrue(kit.awaitLog("EXPRESS").detail.contains("SUCCESSFUL"))
        assertEquals(listOf(Purchase("250MB Daily", 20, "0712345678")), CarrierNetwork.purchases)
        val synced = kit.await("the sale on the backend") {
            BackendStandIn.transactions("ann@shop.test").singleOrNull()?.takeIf { it.optString("status") == "SUCCESSFUL" }
        }
        assertEquals("SLG1C2D3E4", synced.optString("provider_code"))
    }
}
