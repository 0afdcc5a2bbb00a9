/*
 * Checks the counts that DashboardClient and UsageClient read back after three payments of 50 for
 * one offer. Two payments are reported SUCCESSFUL and one FAILED. The offer earns a commission of
 * 5.0 and the user holds one credited token. The phone uploads and reports with its device token,
 * while the summaries are read with the user's session.
 */
package com.telnotro.app.network

import com.telnotro.app.BuildConfig
import com.telnotro.app.sms.ParsedPayment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class DashboardClientTest {
    private val base = BuildConfig.TELNOTRO_BASE_URL

    @Before
    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
    }

    @Test
    fun summaryAndUsageCountTheDaysResultsAndTokens() {
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        BackendStandIn.seedOffer("ann@shop.test", "1GB 1 day", 50, "*544*1#", commission = 5.0)
        BackendStandIn.creditTokens("ann@shop.test", 1)
        val device = BackendStandIn.deviceTokenFor("ann@shop.test")
        val exec = SmartOfferExecutionClient(base, null, device)
        // Each payment is uploaded and its outcome reported right away.
        for ((code, state) in listOf("SLK1AAAAAA" to "SUCCESSFUL", "SLK1BBBBBB" to "SUCCESSFUL", "SLK1CCCCCC" to "FAILED")) {
            BackendClient(base, device).submitPayment(ParsedPayment(transactionCode = code, amount = 50, customerPhone = "0712345678",
                customerName = null, sender = "MPESA", rawMessage = "$code Confirmed."))
            exec.reportStateByCode(code, state, attempts = 1, evidence = "Done")
        }
        val session = BackendStandIn.sessionFor("ann@shop.test")

        val summary = DashboardClient(base, session).fetch()
        // Worked: 2 successes × 5.0 commission gives 10, 2 × 50 gives 100 airtime today, and the
        // one credited token is used up, leaving 0.
        assertEquals(listOf(2, 1, 0, 0, 10, 100), listOf(summary.successfulTransactions, summary.failedTransactions,
            summary.pendingTransactions, summary.tokensRemaining, summary.weeklyCommission, summary.airtimeUsedToday))

        // The !! fails the test if fetch returns no usage.
        val usage = UsageClient(base, session).fetch(30)!!
        assertEquals(listOf(2, 1), listOf(usage.ordersToday, usage.tokensUsedToday))
        // Only one order drew the single credited token, so the records show one CREDIT and one
        // NONE.
        assertEquals(listOf("NONE", "CREDIT"), usage.records.map { it.tokenSource })
    }
}
