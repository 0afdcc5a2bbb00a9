package com.telnotro.app.sms

import android.net.ConnectivityManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.telnotro.app.execution.Phone
import com.telnotro.app.execution.PollPacing
import com.telnotro.app.model.AppSettings
import com.telnotro.app.offline.NetworkRecovery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.CarrierNetwork.Purchase
import stubs.carrier.ShadowCarrierTelephonyManager
import stubs.sms.IncomingSms
import stubs.sms.SmsManagerStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SmsManagerStandIn::class, ShadowCarrierTelephonyManager::class])
class SmsAdvancedTest {

    @After
    fun tearDown() {
        Phone.disconnect()
        BackendStandIn.start() // back up, should a test have taken it down
    }

    /** A signed-in phone in Advanced mode with the 250MB Daily offer, tokens and the service connected. */
    private fun advancedPhone(email: String): SmsKit {
        val kit = SmsKit()
        kit.store.saveSettings(AppSettings(advancedMode = true))
        kit.offers(20)
        kit.store.saveTokenBalance(3)
        BackendStandIn.seedUser(email, "secret1")
        // The backend's offer repeats the price and code that kit.offers(20) stored locally (index
        // 0 gives n = 1), so the phone and the backend name the same bundle.
        BackendStandIn.seedOffer(email, "250MB Daily", 20, "*188*6*1*1*PH#")
        kit.store.setDeviceToken(BackendStandIn.deviceTokenFor(email))
        Phone.connectService()
        return kit
    }

    @Test
    fun paymentSmsBecomesAnAdvancedOrderRunByTheService() {
        val kit = advancedPhone("cat@shop.test")

        IncomingSms.broadcast(kit.app, "MPESA", SmsKit.mpesa("SLK1C2D3E4", 20))
        kit.await("the payment on the backend") { BackendStandIn.payments().singleOrNull() }
        // The service asks the backend for orders on its next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PollPacing.delayMillis()))

        // Sixty seconds instead of the default ten, since the order goes through the service's
        // poll and then a carrier dial before it is marked SUCCESSFUL.
        kit.await("the order done on the backend", 60_000) {
            BackendStandIn.transactions("cat@shop.test").singleOrNull()?.takeIf { it.optString("status") == "SUCCESSFUL" }
        }
        assertEquals(listOf(Purchase("250MB Daily", 20, "0712345678")), CarrierNetwork.purchases)
        kit.awaitLog("ADVANCED")
    }

    @Test
    fun offlinePaymentIsDialedFromThePhoneAndSyncedWhenTheNetworkReturns() {
        val kit = advancedPhone("dan@shop.test")
        // The backend is out of reach: its server is stopped (BackendStandIn.start brings it back).
        (System.getProperties().remove("stubs.backend.server") as HttpServer).stop(0)

        IncomingSms.broadcast(kit.app, "MPESA", SmsKit.mpesa("SLL1C2D3E4", 20))

        kit.await("the offline dial", 60_000) { CarrierNetwork.purchases.singleOrNull() }
        assertEquals(Purchase("250MB Daily", 20, "0712345678"), CarrierNetwork.purchases.single())
        kit.awaitLog("OFFLINE")
        BackendStandIn.start()
        // Clearing the private registered flag and resetting last lets register add a network
        // callback again in this test, instead of treating the app as already set up.
        NetworkRecovery::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(null, false)
        NetworkRecovery.last = 0L
        NetworkRecovery.register(kit.app)
        // Every callback held by the shadow ConnectivityManager is told that a network became
        // available, as the platform does on reconnect.
        shadowOf(kit.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        kit.await("the sale on the backend", 20_000) {
            BackendStandIn.transactions("dan@shop.test").singleOrNull()?.takeIf { it.optString("status") == "SUCCESSFUL" }
        }
        // The synced row keeps the payment's transaction code as provider_code, so the offline
        // dial and the later sync are the same sale.
        assertEquals("SLL1C2D3E4", BackendStandIn.transactions("dan@shop.test").single().optString("provider_code"))
    }
}
