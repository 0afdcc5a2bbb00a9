package com.telnotro.app.transactions

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.telnotro.app.MainActivity
import com.telnotro.app.dashboard.Shop
import com.telnotro.app.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
// A tall screen, so the whole list is laid out.
@Config(shadows = [ShadowCarrierTelephonyManager::class], qualifiers = "h1600dp")
class TransactionDetailTest {
    private val shop = Shop()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(shop).around(compose)

    /**
     * Polls the semantics tree for up to 30 s and throws a ComposeTimeoutException when nothing
     * matches. Substring matching lets a phone number count even when it sits inside a longer row.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the Transaction Center, then the sale to [phone]. */
    private fun openSale(phone: String) {
        // The button may sit below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("Open Transaction Center").performScrollTo().performClick()
        waitFor(phone)
        // The wait above matters because the list fills in after the screen opens, and clicking
        // before the row exists would fail the lookup.
        compose.onNodeWithText(phone).performClick()
    }

    @Test
    fun showsResponsesAndConfirmationAndRetries() {
        shop.pay("QTD1", 20, "0712000021", "FAILED", "Insufficient airtime to buy 250MB Daily.")
        openSale("0712000021")

        waitFor("Response 1 – Initial USSD attempt")
        compose.onNodeWithText("Insufficient airtime to buy 250MB Daily.").assertExists()

        // "Retry" is matched as a substring, so a button label that only contains the word is
        // still found.
        compose.onNodeWithText("Retry", substring = true).performClick()
        waitFor("You have successfully bought 250MB Daily for 0712000021")
        assertEquals(listOf(CarrierNetwork.Purchase("250MB Daily", 20, "0712000021")), CarrierNetwork.purchases)

        // The carrier's confirmation SMS, as the SMS path attaches it.
        val message = "QTD1 Confirmed. You have received 250MB Daily data bundle."
        LocalStore(shop.app).responseLog().attachConfirmation("QTD1", "sms-1", "Safaricom", message, System.currentTimeMillis())
        // The confirmation went straight to the store rather than through the screen, so the test
        // signals the change itself before expecting the screen to show it.
        TransactionEvents.notifyChanged()
        // The counter reads 1 / 2 once there are two entries, the attempt's response and the
        // confirmation, with the first one shown.
        waitFor("1 / 2")
        compose.onNodeWithContentDescription("Next response").performClick()
        waitFor(ResponseCarousel.CONFIRMATION_TITLE)
        compose.onNodeWithText(message).assertExists()
    }

    @Test
    fun retriesASaleWithABlankOfferNameOnItsOwnCode() {
        // An offer with no name: its sale carries a blank offer name and this offer's code.
        BackendStandIn.seedOffer(Shop.EMAIL, "", 10, "*188*6*3*1*PH#")
        shop.pay("QTD3", 10, "0712000023", "FAILED", "Invalid choice.")
        openSale("0712000023")
        compose.onNodeWithText("Retry", substring = true).performClick()
        waitFor("You have successfully bought")
        assertEquals(listOf(CarrierNetwork.Purchase("100 SMS", 10, "0712000023")), CarrierNetwork.purchases)
    }

    @Test
    fun marksSuccessful() {
        shop.pay("QTD2", 20, "0712000022", "FAILED", "Invalid choice.")
        openSale("0712000022")
        compose.onNodeWithText("Mark successful").performScrollTo().performClick()
        // Reading the screen lets the main looper run the action's main-thread step.
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("SUCCESSFUL")).fetchSemanticsNodes().isNotEmpty() &&
                BackendStandIn.transactions(Shop.EMAIL).any { it.optString("provider_code") == "QTD2" && it.optString("status") == "SUCCESSFUL" }
        }
    }
}
