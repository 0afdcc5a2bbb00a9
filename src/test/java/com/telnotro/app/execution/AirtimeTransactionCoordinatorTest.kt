/*
 * Runs an airtime transfer from start to finish over ShadowCarrierTelephonyManager and
 * CarrierNetwork. The coordinator reserves credit from a TokenWallet in start, and
 * AirtimeUssdExecutor dials the transfer. finish then turns the dialled result into a transaction
 * and an updated wallet. That transaction stays PENDING, and one credit stays reserved until
 * confirmation.
 */
package com.telnotro.app.execution

import com.telnotro.app.features.TokenPlan
import com.telnotro.app.features.TokenWallet
import com.telnotro.app.model.TransactionStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.carrier.CarrierNetwork
import stubs.carrier.CarrierNetwork.Transfer
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class AirtimeTransactionCoordinatorTest {

    @After
    fun tearDown() {
        // Each test connects through Phone, so the link is closed after every test.
        Phone.disconnect()
    }

    @Test
    fun airtimeSendDialsTheTransferAndKeepsTheCreditUntilConfirmed() {
        val app = Phone.setUp()
        Phone.connectService()
        val coordinator = AirtimeTransactionCoordinator()
        // start returns an id and the reserved amount, or null; the !! fails the test if nothing
        // could be reserved.
        val (id, reserved) = coordinator.start(TokenWallet(TokenPlan.NO_EXPIRY_CREDITS, 300, 300), 50, "0700123456")!!

        val dialed = Phone.run { AirtimeUssdExecutor(app).execute(50, ShadowCarrierTelephonyManager.SUBSCRIPTION_ID, "0700123456") }
        val outcome = coordinator.finish(id, 50, reserved, dialed)

        // The transfer reaches CarrierNetwork asynchronously, so the test waits for it before
        // asserting.
        Phone.waitFor { CarrierNetwork.transfers.isNotEmpty() }
        assertEquals(listOf(Transfer(50, "0700123456")), CarrierNetwork.transfers)
        assertEquals("0700123456", outcome.transaction.phone)
        assertEquals(TransactionStatus.PENDING, outcome.transaction.status)
        assertEquals(1, outcome.wallet.reservedCredits)
    }
}
