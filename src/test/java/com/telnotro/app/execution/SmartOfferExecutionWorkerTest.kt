/*
 * Tests SmartOfferExecutionWorker, which polls order states using the user's session and calls
 * back with the orders it announces. ordersIn builds the backend fixture: it seeds a user and an
 * offer and submits one payment per wanted state. It then loads the resulting orders through the
 * live client and has the device report a state for each one. The tests start the worker on those
 * ids and check which ones it announced.
 */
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
    private val email = "agent@shop.test"
    private val base = BuildConfig.TELNOTRO_BASE_URL

    /** One paid order per state, each reported by the device in that state; their ids, in order. */
    private fun ordersIn(vararg states: String): List<String> {
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser(email, "secret-pass")
        BackendStandIn.seedOffer(email, "250MB Daily", 20, "*188*6*1*1*PH#")
        val device = BackendStandIn.deviceTokenFor(email)
        Phone.run {
            // Codes QK7, QK8 and onward, one per state, so each payment makes a distinct order.
            for (code in states.indices.map { "QK${7 + it}" }) {
                BackendClient(base, device).submitPayment(ParsedPayment(code, 20, "0712345678", customerName = null, sender = "MPESA", rawMessage = "$code Confirmed."))
            }
        }
        // Order ids in the order the live client lists them; zip below pairs them with the states
        // by position.
        val orders = Phone.run { ExecutionLiveClient(base, BackendStandIn.sessionFor(email)).load() }.map { it.orderId }
        // States are reported with the device token, as the phone reports them, while the worker
        // reads them with the session.
        Phone.run { orders.zip(states).forEach { (order, state) -> SmartOfferExecutionClient(base, deviceToken = device).reportState(order, state) } }
        return orders
    }

    private fun worker(announced: MutableList<String>) =
        SmartOfferExecutionWorker(SmartOfferExecutionClient(base, BackendStandIn.sessionFor(email)), { announced += it }, intervalMs = 60_000)

    @Test
    fun announcesAnOrderTheDeviceIsRunningButNotAFinishedOne() {
        val orders = ordersIn("EXECUTING", "SUCCESSFUL")

        val announced = mutableListOf<String>()
        val worker = worker(announced)
        worker.start(orders)
        Phone.waitFor(10_000) { announced.isNotEmpty() }
        worker.stop()
        // Only the EXECUTING order is announced; the SUCCESSFUL one is left out.
        assertEquals(listOf(orders[0]), announced)
    }

    @Test
    fun pollsAgainWhenStartedAfterAStop() {
        val order = ordersIn("EXECUTING").single()

        val announced = mutableListOf<String>()
        val worker = worker(announced)
        worker.start(listOf(order))
        Phone.waitFor(10_000) { announced.isNotEmpty() }
        worker.stop()
        // Cleared so the assertion sees only what the restarted worker announces.
        announced.clear()
        worker.start(listOf(order))
        Phone.waitFor(10_000) { announced.isNotEmpty() }
        worker.stop()
        assertEquals(listOf(order), announced)
    }
}
