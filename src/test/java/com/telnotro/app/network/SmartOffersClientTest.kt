/*
 * Checks SmartOffersClient over one master Smart Offer seeded at 99 with a {phone} USSD pattern.
 * available shows whether the user has downloaded it. download copies it into the user's offers at
 * a chosen selling price. changePrice and sync report their outcome through lastNotice, and
 * lastError carries the server's detail when a call fails. The user also owns a 1GB offer at 50,
 * which the price-change step runs into.
 */
package com.telnotro.app.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telnotro.app.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SmartOffersClientTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var client: SmartOffersClient
    private lateinit var session: String
    private lateinit var masterId: String

    @Before
    fun setUp() {
        TestPhone.prepare(ctx)
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        BackendStandIn.seedOffer("ann@shop.test", "1GB 1 day", 50, "*544*1#")
        masterId = BackendStandIn.seedSmartOffer("*180*5#", "Smart 2GB", "Data", 99, ussdPattern = "*180*5*{phone}#")
        session = BackendStandIn.sessionFor("ann@shop.test")
        client = SmartOffersClient(BuildConfig.TELNOTRO_BASE_URL, session)
    }

    @Test
    fun listsDownloadsRepricesAndSyncsASmartOffer() {
        // Before download, the master is listed as not downloaded.
        assertEquals(listOf(masterId to false), client.available().map { it.masterOfferId to it.downloaded })

        // The download sets a selling price of 120 in place of the master's 99.
        assertTrue(client.download(masterId, 120))
        val listed = client.available().single()
        assertEquals(listOf(true, 120), listOf(listed.downloaded, listed.sellingPrice))
        // The copy appears among the user's offers, flagged isSmartOffer, and keeps the master id,
        // the price and the pattern.
        val mine = OffersClient(BuildConfig.TELNOTRO_BASE_URL, session, ctx).list().single { it.isSmartOffer }
        assertEquals(listOf(masterId, "120", "*180*5*{phone}#"), listOf(mine.smartOfferId, "${mine.price}", mine.ussdPattern))

        // 50 equals the price of the seeded 1GB offer, so the change is saved and the notice from
        // SamePrice explains it.
        assertTrue(client.changePrice(masterId, 50))
        assertEquals(SamePrice.savedDisabledMessage(50, "1GB 1 day"), client.lastNotice)
        assertTrue(client.sync(masterId))
        // A successful sync clears the notice.
        assertEquals(null, client.lastNotice)
    }

    @Test
    fun aSecondDownloadFailsWithTheServersDetail() {
        client.download(masterId, 120)
        // A second download of the same master returns false.
        assertFalse(client.download(masterId, 120))
        assertEquals("This Smart Offer is already in your offers.", client.lastError)
    }
}
