package com.telnotro.app.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import com.telnotro.app.execution.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.carrier.CarrierNetwork
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class AirtimeTokenScreenTest : ListScreens() {
    @Test
    fun purchaseDialedThroughTheCarrier() = withSignedInApp(setUp = { Phone.setUp() }) {
        // The connection is undone in finally, so a failing step does not leave it open for later
        // tests.
        Phone.connectService()
        try {
            tap("Tokens")
            awaitShown("No daily plan") // the loaded wallet moves the button down
            tap("Buy Airtime Token")

            type("Amount from 200 upward", "150")
            // At 150 the button stays disabled.
            compose.onNode(hasText("Buy Airtime") and hasClickAction()).assertIsNotEnabled()
            type("Amount from 200 upward", "250")
            tap("Buy Airtime")

            // The transfer is recorded asynchronously, so the test waits for it before asserting.
            compose.waitUntil(10_000) { CarrierNetwork.transfers.isNotEmpty() }
            assertEquals(listOf("*140*250*0700123456#"), CarrierNetwork.dialed)
            assertEquals(listOf(CarrierNetwork.Transfer(250, "0700123456")), CarrierNetwork.transfers)
        } finally {
            Phone.disconnect()
        }
    }
}
