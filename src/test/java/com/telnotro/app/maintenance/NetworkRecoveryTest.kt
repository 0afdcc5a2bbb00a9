package com.telnotro.app.maintenance

import android.net.ConnectivityManager
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.Phone
import com.telnotro.app.offline.NetworkRecovery
import com.telnotro.app.sms.ParsedPayment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class NetworkRecoveryTest {

    @Test
    fun paymentsQueuedOfflineAreSyncedWhenTheNetworkReturns() {
        val app = Phone.setUp()
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser("shop@example.com", "secret")
        val store = LocalStore(app)
        store.setDeviceToken(BackendStandIn.deviceTokenFor("shop@example.com"))
        store.setServiceOn(false)
        store.queuePayment(ParsedPayment("QK7ABC123", 20, "0712345678", customerName = "JANE",
            sender = "MPESA", rawMessage = "QK7ABC123 Confirmed. Ksh20.00 received from JANE 0712345678"))
        // The listener is once per process; this test's application registers its own.
        NetworkRecovery::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(null, false)
        // Also reset, so a value left by an earlier test in the same process does not carry over.
        NetworkRecovery.last = 0L

        NetworkRecovery.register(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Calls the registered callbacks by hand, as if a network had just come up.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }

        Phone.waitFor(15_000) { store.pendingPayments().isEmpty() }
        assertEquals("QK7ABC123", BackendStandIn.payments().single().getString("transaction_code"))
    }
}
