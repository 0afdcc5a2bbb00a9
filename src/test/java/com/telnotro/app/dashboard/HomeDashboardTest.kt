/*
 * Compose tests of the Home screen on the signed-in Shop fixture. They cover the day's counts and
 * ledger totals after posted payments and a Refresh, the SIM balance check over USSD with its hide
 * toggle, and a ledger sale recorded while the activity is paused. The RuleChain puts Shop outside
 * the compose rule, so the account, offer cache and service exist before MainActivity launches.
 */
package com.telnotro.app.dashboard

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.telnotro.app.MainActivity
import com.telnotro.app.data.LocalLedger
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.carrier.CarrierNetwork
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class HomeDashboardTest {
    /**
     * Both rules are plain fields and reach JUnit only through the chain below, which fixes their
     * order.
     */
    private val shop = Shop()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(shop).around(compose)

    /** The figure shown beside [label] on its card. */
    private fun figure(label: String): SemanticsNodeInteraction =
        compose.onAllNodesWithText(label).onFirst().onParent().onChildAt(1)

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsTodaysFiguresAndRecentSalesAndRefreshes() {
        // Three payments carry a run outcome and one carries none, giving 2 successful, 1 failed
        // and 1 pending. Only the two successes are written to the local ledger.
        shop.pay("QHA1", 20, "0712000001", "SUCCESSFUL", "You have successfully bought 250MB Daily for 0712000001.")
        shop.pay("QHA2", 20, "0712000002", "SUCCESSFUL", "You have successfully bought 250MB Daily for 0712000002.")
        shop.pay("QHA3", 20, "0712000003", "FAILED", "Insufficient airtime to buy 250MB Daily.")
        shop.pay("QHA4", 20, "0712000004")
        compose.onNodeWithText("Refresh").performClick()
        // Waits for the last posted customer's number, which shows that the refreshed list has
        // arrived.
        waitFor("0712000004")

        compose.onNodeWithText("Jane", substring = true).assertExists()
        figure("Successful Transactions").assertTextEquals("2")
        figure("Failed Transactions").assertTextEquals("1")
        figure("Pending Transactions").assertTextEquals("1")
        // One token per success from the 10 credited.
        figure("Tokens").assertTextEquals("8")
        // The local ledger: two sales of 20 with a commission of 2 each.
        figure("Airtime Used Today").assertTextEquals("40")
        // Two successes with a commission of 2 each give 4, shown with two decimals.
        figure("Commission Today").assertTextEquals("KES 4.00")
        listOf("0712000001", "0712000002", "0712000003").forEach { compose.onNodeWithText(it).assertExists() }

        // A third success brings the totals to 3 × 20 = 60 airtime and 3 × 2 = 6.00 commission.
        shop.pay("QHA5", 20, "0712000005", "SUCCESSFUL", "You have successfully bought 250MB Daily for 0712000005.")
        compose.onNodeWithText("Refresh").performClick()
        waitFor("0712000005")
        figure("Successful Transactions").assertTextEquals("3")
        figure("Airtime Used Today").assertTextEquals("60")
        figure("Commission Today").assertTextEquals("KES 6.00")
    }

    @Test
    fun checksTheSimBalanceWithTheCarrier() {
        CarrierNetwork.airtime = 321
        // performScrollTo brings the button into view first, since it may sit below the visible
        // part of the page.
        compose.onNodeWithText("Check SIM 1").performScrollTo().performClick()
        waitFor("KES 321")
        // The check dials exactly one code, *144#, and nothing else.
        assertEquals(listOf("*144#"), CarrierNetwork.dialed)

        compose.onNodeWithContentDescription("Hide airtime balance").performClick()
        // Once hidden, the amount is replaced by dots while the currency prefix stays.
        compose.onNodeWithText("KES ••••").assertExists()
    }

    @Test
    fun aSaleRecordedWhileAwayCountsWhenHomeResumes() {
        // Waits until Home has composed before the activity is moved out of the resumed state.
        waitFor("Airtime Used Today")
        // Moving from RESUMED to STARTED pauses the activity. The sale below is then written while
        // Home is not in the foreground.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        LocalLedger.recordSuccess(shop.app, "QHR1", "0712000021", "250MB Daily", 20)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // runCatching turns a failed assertion into false, so waitUntil keeps polling until the
        // resumed screen shows 20.
        compose.waitUntil(20_000) { runCatching { figure("Airtime Used Today").assertTextEquals("20") }.isSuccess }
    }
}
