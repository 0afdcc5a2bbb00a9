package com.telnotro.app.execution

import com.telnotro.app.BuildConfig
import com.telnotro.app.network.BackendClient
import com.telnotro.app.network.ExecutionLiveClient
import com.telnotro.app.network.SmartOfferExecutionClient
import com.telnotro.app.sms.ParsedPayment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SmartOfferExecutionWorkerTest {
    @Test
    fun announcesAnOrderTheDeviceIsRunningButNotAFinishedOne() {
        BackendStandIn.start()
        BackendStandIn.reset()
        val email = "agent@shop.test"
        BackendStandIn.seedUser(email, "secret-pass")
        BackendStandIn.seedOffer(email, "250MB Daily", 20, "*188*6*1*1*PH#")
        val device = BackendStandIn.deviceTokenFor(email)
        val session = BackendStandIn.sessionFor(email)
        val base = BuildConfig.TELNOTRO_BASE_URL
        Phone.run {
            for (code in listOf("QK7", "QK8")) {
                BackendClient(base, device).submitPayment(ParsedPayment(code, 20, "0712345678", customerName = null, sender = "MPESA", rawMessage = "$code Confirmed."))
            }
        }
        val orders = Phone.run { ExecutionLiveClient(base, session).load() }.map { it.orderId }
        Phone.run {
            SmartOfferExecutionClient(base, deviceToken = device).reportState(orders[0], "EXECUTING")
            SmartOfferExecutionClient(base, deviceToken = device).reportState(orders[1], "SUCCESSFUL")
        }

        val announced = mutableListOf<String>()
        val worker = SmartOfferExecutionWorker(SmartOfferExecutionClient(base, session), { announced += it }, intervalMs = 60_000)
        worker.start(orders)
        Phone.waitFor(10_000) { announced.isNotEmpty() }
        worker.stop()
        assertEquals(listOf(orders[0]), announced)
    }

    @Test
    fun pollsAgainWhenStartedAfterAStop() {
        BackendStandIn.start()
        BackendStandIn.reset()
        val email = "agent@shop.test"
        BackendStandIn.seedUser(email, "secret-pass")
        BackendStandIn.seedOffer(email, "250MB Daily", 20, "*188*6*1*1*PH#")
        val device = BackendStandIn.deviceTokenFor(email)
        val session = BackendStandIn.sessionFor(email)
        val base = BuildConfig.TELNOTRO_BASE_URL
        Phone.run {
            BackendClient(base, device).submitPayment(ParsedPayment("QK7", 20, "0712345678", customerName = null, sender = "MPESA", rawMessage = "QK7 Confirmed."))
        }
        val order = Phone.run { ExecutionLiveClient(base, session).load() }.single().orderId
        Phone.run { SmartOfferExecutionClient(base, deviceToken = device).reportState(order, "EXECUTING") }

        val announced = mutableListOf<String>()
        val worker = SmartOfferExecutionWorker(SmartOfferExecutionClient(base, session), { announced += it }, intervalMs = 60_000)
        worker.start(listOf(order))
        Phone.waitFor(10_000) { announced.isNotEmpty() }
        worker.stop()
        announced.clear()
        worker.start(listOf(order))
        Phone.waitFor(10_000) { announced.isNotEmpty() }
        worker.stop()
        assertEquals(listOf(order), announced)
    }
}
