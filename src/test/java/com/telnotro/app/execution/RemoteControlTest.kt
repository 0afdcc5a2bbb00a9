package com.telnotro.app.execution

import com.telnotro.app.core.SettingsController
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.OfferDto
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.CarrierNetwork.Purchase
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class RemoteControlTest {

    private val email = "shop@example.com"
    private val customer = "0712345678"
    private lateinit var store: LocalStore
    private lateinit var device: String

    @Before
    fun setUp() {
        val app = Phone.setUp()
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser(email, "secret")
        device = BackendStandIn.deviceTokenFor(email)
        store = LocalStore(app)
        store.setDeviceToken(device)
        AuthStore(app).save(email, BackendStandIn.sessionFor(email))
        SettingsController(store).setHybridPortal(true)
        // With advanced mode off, the heartbeat reports the mode as Express, and set_setting later
        // returns Express as the previous mode.
        SettingsController(store).setAdvancedMode(false)
        store.saveTokenBalance(5)
        store.saveOfferLocally(OfferDto("d1", "*188*6*1*1*PH#", "250MB Daily", 20, "Data"))
        // Started last, once the store already holds the token, session, settings, balance and
        // offer that the commands read.
        RemoteControl.start(app)
    }

    /**
     * Queues [type] at the stand-in, turns the loop and waits for the phone's answer. A turn fetches
     * nothing while an earlier long command's worker still holds the phone (it lets go just after
     * its result reaches the server); the loop's own next turn waits on Robolectric's clock, which
     * stands still, so the test turns it again each second while the command is still queued.
     */
    private fun command(type: String, params: JSONObject = JSONObject()): JSONObject {
        val id = BackendStandIn.queueCommand(device, type, params)
        var turnedAt = 0L
        Phone.waitFor(45_000) {
            val status = BackendStandIn.command(id)!!.optString("status")
            // Nudges at most once a second and only while the command is still QUEUED, so a
            // command the phone has already taken is not disturbed.
            if (status == "QUEUED" && System.currentTimeMillis() - turnedAt >= 1_000) {
                RemoteControl.nudge(Phone.app)
                turnedAt = System.currentTimeMillis()
            }
            // Any final status ends the wait; every other status keeps it going until the 45 s
            // limit fails the test.
            status in DONE
        }
        // Read again after the wait so the returned object carries the final status, result and
        // error.
        return BackendStandIn.command(id)!!
    }

    /**
     * The whole command JSON is the failure message, so a wrong status shows the error and result
     * next to it.
     */
    private fun assertStatus(status: String, command: JSONObject) =
        assertEquals(command.toString(), status, command.getString("status"))

    /**
     * Every value comes back as a string whatever its JSON type; for example, a boolean true reads
     * as "true" and the number 480 as "480".
     */
    private fun JSONObject.result(key: String): String = getJSONObject("result").get(key).toString()

    @Test
    fun aHeartbeatReachesTheBackend() {
        // A single nudge is enough here because a heartbeat needs no queued command.
        RemoteControl.nudge(Phone.app)
        Phone.waitFor(15_000) { BackendStandIn.heartbeats().isNotEmpty() }
        val beat = BackendStandIn.heartbeats().last()
        // Express, because setUp turned advanced mode off.
        assertEquals("Express", beat.getString("mode"))
        assertFalse(beat.getBoolean("paused"))
    }

    @Test
    fun aSettingChangeAndPauseAreCarriedOutAndABadValueIsRefused() {
        val mode = command("set_setting", JSONObject().put("key", "mode").put("value", "advanced"))
        assertStatus("SUCCESSFUL", mode)
        // previous holds the mode in force before the change.
        assertEquals("Express", mode.result("previous"))
        assertTrue(store.loadSettings().advancedMode)

        val bad = command("set_setting", JSONObject().put("key", "sim").put("value", "3"))
        // A sim value of 3 is expected to be refused with REJECTED.
        assertStatus("REJECTED", bad)

        assertStatus("SUCCESSFUL", command("set_setting", JSONObject().put("key", "paused").put("value", "true")))
        // Pausing shows up in the store as the service being switched off.
        assertFalse(store.serviceOn())
    }

    @Test
    fun buyingAPlanStaysUnpaidBehindTheBillingCheck() {
        // An amount of 30 is expected to pass the price check, yet the buy fails: the error must
        // say the billing is not active, and all five tokens must remain.
        val buy = command("buy_plan", JSONObject().put("plan", "daily").put("amount", 30))
        assertStatus("FAILED", buy)
        assertTrue(buy.getString("error").contains("not active"))
        assertEquals(5, store.cachedTokenBalance())

        val wrongPrice = command("buy_plan", JSONObject().put("plan", "daily").put("amount", 10))
        // An amount of 10 for the same plan is refused with REJECTED rather than FAILED.
        assertStatus("REJECTED", wrongPrice)
    }

    @Test
    fun aTransactionIsRetried() {
        // A FAILED row that the retry finds by its provider code QR9; the offer name and amount
        // are those of the offer seeded in setUp.
        store.saveCachedTransactions(JSONArray().put(
            JSONObject().put("", "tx1").put("provider_code", "QR9").put("payment_type", "MPESA").put("status", "FAILED")
                .put("customer_phone", customer).put("offer_name", "250MB Daily").put("amount", 20),
        ).toString())

        val retry = command("retry_transaction", JSONObject().put("code", "QR9"))
        assertStatus("SUCCESSFUL", retry)
        assertEquals("SUCCESSFUL", retry.result("transaction_status"))
        // Exactly one purchase, of the offer named on the row, at the row's amount.
        assertEquals(listOf(Purchase("250MB Daily", 20, customer)), CarrierNetwork.purchases)
    }

    @Test
    fun aRetryDialsTheOfferNamedOnTheTransactionNotOneWhoseNameOnlyContainsIt() {
        // A second offer whose name contains the first offer's name, with a different price and
        // dial code.
        store.saveOfferLocally(OfferDto("d2", "*188*6*1*2*PH#", "250MB Daily Plus", 19, "Data"))
        store.saveCachedTransactions(JSONArray().put(
            JSONObject().put("", "tx1").put("provider_code", "QR8").put("payment_type", "MPESA").put("status", "FAILED")
                .put("customer_phone", customer).put("offer_name", "250MB Daily").put("amount", 20),
        ).toString())

        val retry = command("retry_transaction", JSONObject().put("code", "QR8"))
        assertEquals("SUCCESSFUL", retry.result("transaction_status"))
        // Only the exact name match was bought: 250MB Daily at 20, not the Plus offer at 19.
        assertEquals(listOf(Purchase("250MB Daily", 20, customer)), CarrierNetwork.purchases)
    }

    @Test
    fun aQuickDialAndABalanceRefreshAreDialed() {
        // quick_dial names the offer by its id and the customer by phone number, without any
        // transaction row.
        val dial = command("quick_dial", JSONObject().put("offer_id", "d1").put("phone", customer))
        assertStatus("SUCCESSFUL", dial)
        assertEquals("SUCCESSFUL", dial.result("transaction_status"))
        assertEquals(listOf(Purchase("250MB Daily", 20, customer)), CarrierNetwork.purchases)

        val balance = command("refresh_balance", JSONObject().put("sim", 1))
        // The balance comes from the simulated carrier's reply; the result carries it as a string
        // and the store keeps it as an int.
        assertEquals("480", balance.result("airtime_balance"))
        assertEquals(480, store.lastBalance())
    }

    @Test
    fun aRenewalIsSavedSwitchedCancelledAndDeleted() {
        // The same parameters are saved twice in this test: once to walk the cancel path and once
        // to walk the delete path.
        val params = JSONObject().put("customer_phone", customer).put("offer_id", "d1").put("scheduled_date_time", "10:30")
        val id = command("save_renewal", params).result("renewal_id")
        assertEquals("SCHEDULED", store.loadScheduledRenewals().single().status)

        // Disabling shows as CANCELLED and enabling brings SCHEDULED back, both on the same
        // renewal id.
        val off = command("set_renewal_enabled", JSONObject().put("id", id).put("enabled", false))
        assertEquals("CANCELLED", off.result("status"))
        val on = command("set_renewal_enabled", JSONObject().put("id", id).put("enabled", true))
        assertEquals("SCHEDULED", on.result("status"))

        // Cancelling removes the renewal from the local list, so deleting the same id afterwards
        // finds nothing and is REJECTED.
        assertStatus("SUCCESSFUL", command("cancel_renewal", JSONObject().put("id", id)))
        assertTrue(store.loadScheduledRenewals().isEmpty())
        assertStatus("REJECTED", command("delete_renewal", JSONObject().put("id", id)))

        // A fresh renewal saved from the same parameters gets a new id, which delete_renewal can
        // then remove.
        val second = command("save_renewal", params).result("renewal_id")
        assertStatus("SUCCESSFUL", command("delete_renewal", JSONObject().put("id", second)))
        assertTrue(store.loadScheduledRenewals().isEmpty())
    }

    @Test
    fun anOfferIsSwitchedOff() {
        val id = BackendStandIn.seedOffer(email, "1GB 1 Hour", 19, "*188*6*1*2*PH#")
        store.saveOfferLocally(OfferDto(id, "*188*6*1*2*PH#", "1GB 1 Hour", 19, "Data"))

        val change = command("set_offer_active", JSONObject().put("offer_id", id).put("active", false))
        assertStatus("SUCCESSFUL", change)
        // The result's synced flag must read "true", and the cached copy of the offer must now be
        // inactive.
        assertEquals("true", change.result("synced"))
        assertFalse(store.cachedOffers().first { it.id == id }.active)
    }

    private companion object {
        /**
         * The final statuses that end the wait in command; anything else, QUEUED included, keeps
         * it going.
         */
        val DONE = setOf("SUCCESSFUL", "FAILED", "REJECTED")
    }
}
