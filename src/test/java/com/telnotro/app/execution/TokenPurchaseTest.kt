package com.telnotro.app.execution

import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.CarrierNetwork.Transfer
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class TokenPurchaseTest {

    @Test
    fun aTokenPlanIsPaidFromTheLineAndActivatedOnlyWhenTheBackendHasThePayment() {
        BackendStandIn.start()
        BackendStandIn.reset()
        val app = Phone.setUp()
        val email = "agent@shop.test"
        BackendStandIn.seedUser(email, "secret-pass")
        AuthStore(app).save(email, BackendStandIn.sessionFor(email))
        // One payment of 25 is on record, matching the first buy; the second buy has none to
        // match.
        BackendStandIn.fundWallet(email, 25)

        val bought = Phone.run { RemoteBuy.run(app, "150ussd", 25) }

        assertEquals("SUCCESSFUL", bought.status)
        // A single transfer, of 25 to TokenPayment.RECEIVER.
        assertEquals(listOf(Transfer(25, TokenPayment.RECEIVER)), CarrierNetwork.transfers)
        assertEquals(150, LocalStore(app).cachedTokenBalance())

        // Nothing reached the backend for a second plan: the transfer goes out, the plan stays off.
        val unpaid = Phone.run { RemoteBuy.run(app, "150ussd", 25) }
        assertEquals("FAILED", unpaid.status)
        // Still 150, because a failed buy adds no tokens.
        assertEquals(150, LocalStore(app).cachedTokenBalance())
    }
}
