/*
 * Runs a backend-driven top-up through one AutoTopupRunner tick. An owner session enables auto
 * top-up and chooses the bundle. A device token then submits two payments that together reach the
 * bundle price. The tick dials that bundle for the customer. The test then waits until
 * BackendStandIn shows the first payment SUCCESSFUL and checks that exactly one purchase reached
 * CarrierNetwork.
 */
package com.telnotro.app.execution

import com.telnotro.app.BuildConfig
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.BackendClient
import com.telnotro.app.network.OfferDto
import com.telnotro.app.sms.ParsedPayment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.CarrierNetwork.Purchase
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class AutoTopupRunnerTest {

    @Test
    fun aTickDialsTheTopUpTheBackendHasReady() {
        BackendStandIn.start()
        BackendStandIn.reset()
        val app = Phone.setUp()
        val store = LocalStore(app)
        store.saveTokenBalance(3)
        store.saveSettings(store.loadSettings().copy(advancedMode = false))
        val email = "agent@shop.test"
        BackendStandIn.seedUser(email, "secret-pass")
        val offerId = BackendStandIn.seedOffer(email, "250MB Daily", 20, "*188*6*1*1*PH#")
        // The offer is saved locally under the backend's id with the same USSD code, so the runner
        // can dial it.
        store.saveOfferLocally(OfferDto(offerId, "*188*6*1*1*PH#", "250MB Daily", 20, "Data"))
        val device = BackendStandIn.deviceTokenFor(email)
        store.setDeviceToken(device)
        // The owner's session drives the top-up settings, while the device token submits payments
        // as the phone.
        val owner = AutoTopupClient(BuildConfig.TELNOTRO_BASE_URL, BackendStandIn.sessionFor(email))
        val phone = BackendClient(BuildConfig.TELNOTRO_BASE_URL, device)
        fun pay(code: String, amount: Int) = phone.submitPayment(
            ParsedPayment(code, amount, "0712345678", customerName = null, sender = "MPESA", rawMessage = "$code Confirmed."),
        )
        // The customer pays 15 for a 20 bundle, the agent picks the bundle, the customer adds 5.
        Phone.run {
            owner.setEnabled(true)
            pay("QK6", 15)
            // The 15 payment is below the 20 price, so it waits in the watching list until the
            // owner picks the bundle.
            owner.chooseOffer(owner.page().watching.single().id, offerId)
            pay("QK7", 5)
        }

        // A single tick is expected to pick up the ready top-up and dial it.
        AutoTopupRunner.tick(app)

        // Success is read from the backend row of the first payment, QK6, which the session is
        // recorded under.
        Phone.waitFor { BackendStandIn.transactions(email).any { it.optString("provider_code") == "QK6" && it.optString("status") == "SUCCESSFUL" } }
        assertEquals(listOf(Purchase("250MB Daily", 20, "0712345678")), CarrierNetwork.purchases)
    }
}
