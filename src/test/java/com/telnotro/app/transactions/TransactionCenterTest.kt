package com.telnotro.app.transactions

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.telnotro.app.MainActivity
import com.telnotro.app.dashboard.Shop
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.BackendClient
import com.telnotro.app.network.LiveTransactionClient
import com.telnotro.app.sms.ParsedPayment
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
// A tall screen, so the whole list is laid out.
@Config(shadows = [ShadowCarrierTelephonyManager::class], qualifiers = "h1600dp")
class TransactionCenterTest {
    private val shop = Shop()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(shop).around(compose)

    private fun waitUntil(done: () -> Boolean) = compose.waitUntil(30_000, done)

    /**
     * The matchers are joined with and, so a single node must carry every text; shown(number,
     * status) therefore checks that they sit in the same node.
     */
    private fun shown(vararg texts: String) =
        compose.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().isNotEmpty()

    /** Today a failed, a successful and a pending sale; yesterday a failed one; then the center open. */
    private fun openCenter() {
        shop.pay("QTC1", 20, "0712000011", "FAILED", "Insufficient airtime to buy 250MB Daily.")
        shop.pay("QTC2", 20, "0712000012", "SUCCESSFUL", "You have successfully bought 250MB Daily for 0712000012.")
        // QTC3 is stamped 86_400 s before now, truncated to whole seconds, so it falls on the
        // previous day while the other sales fall today.
        shop.pay("QTC3", 20, "0712000013", "FAILED", "Invalid choice.", at = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(86_400).toString())
        shop.pay("QTC4", 20, "0712000014")
        compose.onNodeWithText("Open Transaction Center").performScrollTo().performClick()
        // QTC4 is the pending sale, and seeing its number confirms the list has loaded.
        waitUntil { shown("0712000014") }
    }

    private fun backendStatus(code: String): String? =
        BackendStandIn.transactions(Shop.EMAIL).firstOrNull { it.optString("provider_code") == code }?.optString("status")

    @Test
    fun selectsRetriesWithTheCarrierAndDeletes() {
        openCenter()
        // A long press enters selection mode with that row selected.
        compose.onNodeWithText("0712000011").performTouchInput { longClick() }
        compose.onNodeWithText("1 selected").assertExists()
        compose.onNodeWithContentDescription("More actions").performClick()
        compose.onNodeWithText("Retry selected").performClick()
        // The retried row shows AWAITING_COMMISSION on screen while the backend records it as
        // SUCCESSFUL, and the carrier records one purchase for it.
        waitUntil { shown("0712000011", "AWAITING_COMMISSION") }
        assertEquals(listOf(CarrierNetwork.Purchase("250MB Daily", 20, "0712000011")), CarrierNetwork.purchases)
        assertEquals("SUCCESSFUL", backendStatus("QTC1"))

        compose.onNodeWithText("0712000012").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("More actions").performClick()
        compose.onNodeWithText("Delete selected").performClick()
        // This second Delete confirms the dialog that Delete selected opened.
        compose.onNodeWithText("Delete").performClick()
        // The wait ends once the row leaves the screen and the backend no longer returns a row for
        // QTC2.
        waitUntil { !shown("0712000012") && backendStatus("QTC2") == null }
    }

    @Test
    fun filtersByTabAndDate() {
        openCenter()
        // A status tab opens on today.
        compose.onNodeWithText("Failed").performScrollTo().performClick()
        // Only QTC1 failed today: QTC2 succeeded, QTC3 is yesterday's and QTC4 is pending.
        waitUntil { shown("0712000011") && !shown("0712000012") && !shown("0712000013") && !shown("0712000014") }
        compose.onNodeWithText("Yesterday").performScrollTo().performClick()
        // Switching to Yesterday shows yesterday's QTC3 and drops today's QTC1.
        waitUntil { !shown("0712000011") && shown("0712000013") }
    }

    @Test
    fun aSaleDeletedOfflineStaysHiddenWhileTheListRefreshes() {
        shop.pay("QTC5", 20, "0712000015", "FAILED", "Invalid choice.")
        shop.pay("QTC6", 20, "0712000016", "FAILED", "Invalid choice.")
        val client = LiveTransactionClient(BackendStandIn.baseUrl, BackendStandIn.sessionFor(Shop.EMAIL), shop.app)
        // Deleted offline; back online, the fetch caches the feed and then sends the delete.
        client.deleteLocalFirst(emptyList(), listOf("QTC5"), syncNow = false)
        // lastRows is filled from a fetch made while QTC5's delete was still queued.
        TransactionCenterViewModel.lastRows = client.fetchForCenter()
        // The wait ends once the queued delete list is empty.
        waitUntil { LocalStore(shop.app).transactionDeletes().isEmpty() }
        val vm = TransactionCenterViewModel(client)
        val shownCodes = mutableSetOf<String>()
        // Dispatchers.Unconfined runs the collector in step with each emission, so every state the
        // view model passes through adds its codes, not just the last one.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { s -> s.rows.forEach { shownCodes += it.providerCode } } }
        vm.refresh()
        // Idling the main looper on each check lets work posted there finish, until loading ends.
        waitUntil { ShadowLooper.idleMainLooper(); !vm.state.value.loading }
        watch.cancel()
        // QTC5 appeared in no emitted state, whether from the earlier rows or from the refresh.
        assertEquals(setOf("QTC6"), shownCodes)
    }

    @Test
    fun theNextOwnerSignedInAfterASignOutSeesOnlyTheirOwnSales() {
        shop.pay("QSA1", 22, "0790909090", "SUCCESSFUL", "You have successfully bought 250MB Daily for 0790909090.")
        BackendStandIn.seedUser("other@shop.test", "other-pass")
        // A sale for the second account is submitted with that account's device token, so the
        // backend holds one sale for each owner.
        BackendClient(BackendStandIn.baseUrl, BackendStandIn.deviceTokenFor("other@shop.test")).submitPayment(
            ParsedPayment(transactionCode = "QSB1", amount = 10, customerPhone = "0781818181", customerName = null,
                sender = "MPESA", rawMessage = "QSB1 Confirmed. Ksh10.00 received from 0781818181."),
            JSONObject().put("state", "SUCCESSFUL").put("evidence", ""),
        )
        compose.onNodeWithText("Open Transaction Center").performScrollTo().performClick()
        waitUntil { shown("0790909090") }
        compose.onNodeWithContentDescription("Back").performClick()
        // Settings, then Sign Out; each click goes to the node that has the text and a click
        // action.
        listOf("Settings", "Sign Out").forEach { compose.onNode(hasText(it) and hasClickAction()).performScrollTo().performClick() }
        // The sign-in screen is back once its Create an account text shows.
        waitUntil { shown("Create an account") }
        compose.onNode(hasText("Email") and hasSetTextAction()).performTextReplacement("other@shop.test")
        compose.onNode(hasText("Password") and hasSetTextAction()).performTextReplacement("other-pass")
        compose.onNode(hasText("Sign In") and hasClickAction()).performClick()

        // After the second owner signs in, their sale shows and the first owner's does not, both
        // here and in the center below.
        waitUntil { shown("0781818181") }
        assertFalse(shown("0790909090"))
        compose.onNodeWithText("Open Transaction Center").performScrollTo().performClick()
        waitUntil { shown("0781818181") }
        assertFalse(shown("0790909090"))
    }
}
