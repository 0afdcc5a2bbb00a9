package com.telnotro.app.execution

import android.os.Looper
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.BackendClient
import com.telnotro.app.sms.ParsedPayment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.CarrierNetwork.Purchase
import stubs.carrier.ShadowCarrierTelephonyManager
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class DeviceExecutionCoordinatorTest {

    @After
    fun tearDown() {
        // Runs after every test, failed ones included, so a service and carrier dialog left
        // connected here cannot answer the next test's dialing.
        Phone.disconnect()
    }

    @Test
    fun theServiceRunsTheBackendsOrderForAPaymentAndReportsIt() {
        BackendStandIn.start()
        BackendStandIn.reset()
        val app = Phone.setUp()
        val store = LocalStore(app)
        // Seeds a token balance in the local store before the device runs anything.
        store.saveTokenBalance(3)
        val email = "agent@shop.test"
        BackendStandIn.seedUser(email, "secret-pass")
        BackendStandIn.seedOffer(email, "250MB Daily", 20, "*188*6*1*1*PH#")
        val device = BackendStandIn.deviceTokenFor(email)
        store.setDeviceToken(device)
        Phone.run {
            // Submitted through Phone.run so the network call runs off the main thread while the
            // looper keeps turning; the amount of 20 matches the price of the offer seeded above.
            BackendClient(BuildConfig.TELNOTRO_BASE_URL, device).submitPayment(
                ParsedPayment("QK5", 20, "0712345678", customerName = null, sender = "MPESA", rawMessage = "QK5 Confirmed."),
            )
        }

        Phone.connectService()

        // single() also fails the test if the email has more than one transaction, so a double
        // execution would show up here.
        Phone.waitFor { BackendStandIn.transactions(email).single().optString("status") == "SUCCESSFUL" }
        assertEquals(listOf(Purchase("250MB Daily", 20, "0712345678")), CarrierNetwork.purchases)
        assertEquals("SUCCESSFUL", BackendStandIn.executionStates().last().optString("state"))
    }

    @Test
    fun pollNowDuringAFetchKeepsOnePollingChain() {
        BackendStandIn.start()
        BackendStandIn.reset()
        val app = Phone.setUp()
        val store = LocalStore(app)
        store.saveTokenBalance(3)
        BackendStandIn.seedUser("agent@shop.test", "secret-pass")
        store.setDeviceToken(BackendStandIn.deviceTokenFor("agent@shop.test"))
        val polls = AtomicInteger()
        val fetches = CopyOnWriteArrayList<Thread>()
        val firstFetch = CountDownLatch(1)
        // busy counts every poll turn and never reports busy. skipIds records the thread of each
        // fetch and blocks only the first fetch on the latch, so pollNow can start a second fetch
        // while the first is still open. The trailing lambda does nothing.
        val poller = DeviceExecutionCoordinator(app, BuildConfig.TELNOTRO_BASE_URL, busy = { polls.incrementAndGet(); false },
            skipIds = { fetches += Thread.currentThread(); if (fetches.size == 1) firstFetch.await(); emptyList() }) {}

        poller.start()
        Phone.waitFor { fetches.size == 1 }
        poller.pollNow()
        Phone.waitFor { fetches.size == 2 }
        firstFetch.countDown()
        fetches.forEach { it.join() }
        // Both fetches have posted their next poll; only the chain of pollNow may go on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PollPacing.ACTIVE_MILLIS))
        // Each poll turn runs one fetch, so the two counts meet once the surviving chain has
        // fetched again.
        Phone.waitFor { fetches.size == polls.get() }
        poller.stop()
        fetches.forEach { it.join() }

        // Three turns: the one from start, the one from pollNow, and one follow-up from pollNow's
        // chain; a second live chain would push the count past three.
        assertEquals(3, polls.get())
    }
}
