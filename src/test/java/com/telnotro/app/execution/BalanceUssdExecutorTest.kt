/*
 * Checks BalanceUssdExecutor against CarrierNetwork: with airtime set to 321, checkBalance dials a
 * single code and returns the carrier's reply as AirtimeUssdResult.Success.
 */
package com.telnotro.app.execution

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.carrier.CarrierNetwork
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class BalanceUssdExecutorTest {

    @Test
    fun balanceCheckReadsTheCarriersReply() {
        val app = Phone.setUp()
        CarrierNetwork.airtime = 321
        val result = Phone.run { BalanceUssdExecutor(app).checkBalance(ShadowCarrierTelephonyManager.SUBSCRIPTION_ID) }
        assertEquals(AirtimeUssdResult.Success("Your airtime balance is Ksh 321."), result)
        // Exactly one code is dialled for the check.
        assertEquals(listOf("*144#"), CarrierNetwork.dialed)
    }
}
