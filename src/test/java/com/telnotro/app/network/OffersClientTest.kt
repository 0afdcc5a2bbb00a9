/*
 * Checks OffersClient against a live and an unreachable backend that share one local store. Server
 * calls return SaveResult messages and synced rows. Offline saves and deletes are kept on the
 * phone with a pending sync state. A later online list pushes pending creates, while
 * FallbackSyncWorker.syncNow pushes queued deletes and fallback configs. A failed delete stays
 * queued for retry without holding back the other queue.
 */
package com.telnotro.app.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.offline.FallbackSyncWorker
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class OffersClientTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var session: String

    /** Nothing listens on port 1, so this client is offline. */
    private val offline get() = OffersClient("http://127.0.0.1:1", session, ctx)
    /**
     * A getter builds a new client on each use; both clients work over the same ctx and its local
     * data.
     */
    private val online get() = OffersClient(BuildConfig.TELNOTRO_BASE_URL, session, ctx)

    @Before
    fun setUp() {
        TestPhone.prepare(ctx)
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        session = BackendStandIn.sessionFor("ann@shop.test")
    }

    /**
     * Each offer gets a random id, so offers never clash.
     */
    private fun offer() = OfferDto(id = UUID.randomUUID().toString(), code = "*544*1#", name = "1GB 1 day", price = 50, product = "bundles")

    @Test
    fun createsUpdatesListsAndDeletesOnTheServer() {
        val offer = offer()
        // The second flag is true here and false in the offline save below, where the offer
        // reached only the phone.
        assertEquals(SaveResult(true, true, "Offer created successfully"), online.create(offer))
        assertEquals(SaveResult(true, true, "Offer updated successfully"), online.update(offer.id, offer.copy(price = 60)))

        // A fresh client proves the list comes back from the server rather than from the instance
        // that saved it.
        val listed = OffersClient(BuildConfig.TELNOTRO_BASE_URL, session, ctx).list().single()
        // The update's price of 60 is kept, and product "bundles" comes back as "Data".
        assertEquals(listOf(offer.id, "60", "Data", "synced"), listOf(listed.id, "${listed.price}", listed.product, listed.syncState))

        online.delete(offer.id)
        assertTrue(online.list().isEmpty())
    }

    @Test
    fun anOfflineSaveIsKeptOnThePhoneAndPushedByTheNextList() {
        val offer = offer()
        // An offline create still counts as saved, with a message telling the user it will sync
        // later.
        assertEquals(SaveResult(true, false, "Saved on this phone. It will update automatically once you are online."), offline.create(offer))
        // listLocal reads without the network and shows the row as pending_create.
        assertEquals("pending_create", offline.listLocal().single { it.id == offer.id }.syncState)

        // The online list pushes the pending create first, so the offer comes back once and
        // synced.
        assertEquals(listOf(offer.id to "synced"), online.list().map { it.id to it.syncState })
    }

    @Test
    fun anOfflineDeleteIsQueuedAndSyncedByFallbackSyncWorker() {
        val offer = offer()
        online.create(offer)
        // The offline delete leaves the id in the pending delete queue.
        offline.delete(offer.id)
        assertEquals(listOf(offer.id), LocalStore(ctx).pendingOfferDeletes())

        // The session is saved to AuthStore before syncNow runs.
        AuthStore(ctx).save("ann@shop.test", session)
        // syncNow returns true once nothing is left to push.
        assertTrue(FallbackSyncWorker.syncNow(ctx))

        assertTrue(LocalStore(ctx).pendingOfferDeletes().isEmpty())
        assertTrue(online.list().isEmpty())
    }

    @Test
    fun aDeleteTheServerFailsKeepsFallbackSyncWorkerRetrying() {
        val offer = offer()
        online.create(offer)
        offline.delete(offer.id)
        // Queues a fallback config with an empty list under a new random offer id.
        LocalStore(ctx).fallbackConfigs().save(offer().id, emptyList())
        AuthStore(ctx).save("ann@shop.test", session)

        BackendStandIn.failRequests(Regex("DELETE /offers/.*"))
        // false means something was left unsynced.
        assertFalse(FallbackSyncWorker.syncNow(ctx))

        // The failed delete stays queued for the next run.
        assertEquals(listOf(offer.id), LocalStore(ctx).pendingOfferDeletes())
        // The fallback config was still pushed despite the failed delete.
        assertTrue(LocalStore(ctx).fallbackConfigs().pending().isEmpty())
    }
}
