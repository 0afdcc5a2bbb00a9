/*
 * Unit tests of FallbackConfigStore over an in-memory database with a clock read from the now
 * field, so versions and timestamps are deterministic. They check deduplication on save, the
 * version and timestamp increments, last-writer-wins sync against stub remotes, and that offline
 * edits stay pending.
 */
package com.telnotro.app.data

import com.telnotro.app.network.ChainOffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

/** The fallback chain per primary offer: versioned local saves reconciled last-writer-wins. */
@RunWith(RobolectricTestRunner::class)
class FallbackConfigStoreTest {
    private var now = 1_000L
    /**
     * The lambda reads now on every call, so later assignments to now change the store's time.
     */
    private val store = FallbackConfigStore(DbKeyValue(MemoryLocalDb())) { now }
    private val a = ChainOffer("o2", "1GB Daily", 50, "Data", "1 day", true, "*188*2#", 1)
    private val b = a.copy(offerId = "o3", name = "2GB Daily")

    /** The server's reply to every call. */
    private fun server(reply: RemoteFallbacks) = object : FallbackRemote {
        override fun get(primaryId: String) = reply
        // put answers with the same reply as get, whatever the store sends.
        override fun put(primaryId: String, offerIds: List<String>, version: Int, configId: String, updatedAtMs: Long) = reply
    }

    @Test
    fun versionedSaveAndLastWriterWins() {
        val v1 = store.save("o1", listOf(a, a, a.copy(offerId = "o1")))
        // Two repeats of a are dropped, and so is the copy whose offerId is the primary o1,
        // leaving one offer.
        assertEquals(listOf(a), v1.offers) // repeats and the primary itself are dropped
        assertEquals(1, v1.version)
        now = 500 // a clock set back still moves the record forward
        val v2 = store.save("o1", listOf(b, a))
        // The clock went back to 500, yet updatedAtMs becomes 1,000 + 1 = 1,001. The version goes
        // from 1 to 2 and the configId is kept.
        assertEquals(listOf(2, 1_001L, v1.configId), listOf(v2.version, v2.updatedAtMs, v2.configId))

        // The server holds a newer config written on another device: it wins.
        assertEquals(1, store.sync(server(RemoteFallbacks(listOf(b), 5, "cfg-srv", 2_000, applied = false))))
        // The server's version 5 beats the local version 2, so its list replaces the local one.
        assertEquals(listOf(b), store.offers("o1"))
        // Taking the server's copy clears the pending flag.
        assertFalse(store.load("o1")!!.pending)

        // The next local edit is newer again, and stays once the server applies it.
        val v6 = store.save("o1", listOf(a))
        // The new version is 6: one more than the server's 5, which had become the local version.
        assertEquals(6, v6.version)
        // The server echoes version 6 with the same timestamp, so the local list stays.
        assertEquals(1, store.sync(server(RemoteFallbacks(listOf(a), 6, "cfg-srv", v6.updatedAtMs))))
        assertEquals(listOf(a), store.offers("o1"))
        // After the accepted reply, nothing is left pending.
        assertTrue(store.pending().isEmpty())
    }

    @Test
    fun offlineEditsStayPendingAndAreNotOverwritten() {
        store.save("o1", listOf(a))
        val down = object : FallbackRemote {
            override fun get(primaryId: String): RemoteFallbacks = throw IOException("offline")
            override fun put(primaryId: String, offerIds: List<String>, version: Int, configId: String, updatedAtMs: Long): RemoteFallbacks = throw IOException("offline")
        }
        // Sync does not throw when every remote call fails. It reports 0 and keeps the edit.
        assertEquals(0, store.sync(down))
        assertTrue(store.load("o1")!!.pending)
        // refresh falls back to the local copy when the remote is unreachable.
        assertEquals(listOf(a), store.refresh("o1", down)!!.offers)
        // Even a server version of 9 does not replace a still-pending local edit.
        assertEquals(listOf(a), store.refresh("o1", server(RemoteFallbacks(listOf(b), 9, "cfg-srv", 9_999, applied = false)))!!.offers)
    }
}
