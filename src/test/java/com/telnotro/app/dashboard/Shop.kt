package com.telnotro.app.dashboard

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalLedger
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.Phone
import com.telnotro.app.network.BackendClient
import com.telnotro.app.network.OffersClient
import com.telnotro.app.network.TokenWalletClient
import com.telnotro.app.sms.ParsedPayment
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendStandIn

/**
 * The signed-in shop the Home and Transaction Center tests open MainActivity on: the carrier's SIM
 * (Phone) with the app's accessibility service on, an internet connection, an account on the backend stand-in with 10 token credits, one offer (250MB Daily at 20,
 * commission 2) in the phone's offer cache, and this phone registered to post payments.
 * The shop runs in Express mode. Used as the outer rule, so all of it is there before the activity starts.
 */
class Shop : ExternalResource() {
    /**
     * Set in before, so reading it earlier throws.
     */
    lateinit var app: Application
    private lateinit var deviceToken: String

    override fun before() {
        app = Phone.setUp()
        Phone.connectService()
        // The phone is online.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Attaches the internet capability to the current active network, which makes the app see
        // itself as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser(EMAIL, "secret-pass", "Jane", "Wanjiru")
        BackendStandIn.creditTokens(EMAIL, 10)
        BackendStandIn.seedOffer(EMAIL, "250MB Daily", 20, "*188*6*1*1*PH#", commission = 2.0)
        val session = BackendStandIn.sessionFor(EMAIL)
        AuthStore(app).save(EMAIL, session)
        deviceToken = BackendStandIn.deviceTokenFor(EMAIL)
        val store = LocalStore(app)
        store.setDeviceToken(deviceToken)
        // copy keeps every other saved setting and changes only the owner name and advancedMode.
        store.saveSettings(store.loadSettings().copy(ownerName = "Jane Wanjiru", advancedMode = false))
        // The result is not used: the call runs to fill the phone's offer cache.
        OffersClient(BackendStandIn.baseUrl, session, app).list()
        // The phone's token balance, as its wallet sync caches it.
        TokenWalletClient(BackendStandIn.baseUrl, session, app).fetch()
    }

    /** Unbinds the service (and the order poller it runs), so no later test finds it connected. */
    override fun after() = Phone.disconnect()

    /**
     * An M-Pesa payment of [amount] from [phone] as the phone posts it; [state] is the outcome of a
     * run this phone already did (null: none, the backend queues it as PENDING); a success is in
     * the phone's local ledger, as its delivery records it.
     */
    fun pay(code: String, amount: Int, phone: String, state: String? = null, evidence: String = "", at: String? = null) {
        // The second argument is null when no state is given, and the payment then goes up without
        // a run outcome.
        BackendClient(BackendStandIn.baseUrl, deviceToken).submitPayment(
            ParsedPayment(
                transactionCode = code, amount = amount, customerPhone = phone, customerName = null,
                sender = "MPESA", rawMessage = "$code Confirmed. Ksh$amount.00 received from $phone.",
                transactionTime = at,
            ),
            state?.let { JSONObject().put("state", it).put("evidence", evidence) },
        )
        // Only SUCCESSFUL writes to the ledger, always under the seeded offer's name. FAILED and
        // pending payments leave it untouched.
        if (state == "SUCCESSFUL") LocalLedger.recordSuccess(app, code, phone, "250MB Daily", amount)
    }

    companion object {
        const val EMAIL = "jane@shop.test"
    }
}
