/*
 * Checks UssdChainClient and the FallbackConfigStore sync that runs over it. With a session the
 * client saves and fetches the offer chain and stores fallbacks. With a device token it reads them
 * back from the phone. FallbackConfigStore keeps versioned configs in a KeyValue and syncs them
 * through asRemote. When two stores write the same version, the server keeps the newer write and
 * the store holding the older one adopts the server copy.
 */
package com.telnotro.app.network

import com.telnotro.app.BuildConfig
import com.telnotro.app.data.FallbackConfigStore
import com.telnotro.app.data.KeyValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class UssdChainClientTest {
    private lateinit var session: String
    private lateinit var primary: String
    private lateinit var backups: List<ChainOffer>

    /**
     * A plain map backs KeyValue, so the stores need no phone storage.
     */
    private class MapKeyValue : KeyValue {
        val map = HashMap<String, String>()
        override fun get(key: String) = map[key]
        override fun put(key: String, value: String) { map[key] = value }
    }

    @Before
    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        primary = BackendStandIn.seedOffer("ann@shop.test", "1GB 1 day", 50, "*544*1#")
        val ids = listOf(BackendStandIn.seedOffer("ann@shop.test", "500MB", 30, "*544*2#"),
            BackendStandIn.seedOffer("ann@shop.test", "250MB", 20, "*544*3#"))
        session = BackendStandIn.sessionFor("ann@shop.test")
        // Only the offer ids matter to the calls below; the other ChainOffer fields are left blank
        // or zero.
        backups = ids.map { ChainOffer(it, "", 0, "", "", true, "", 1) }
    }

    @Test
    fun savesTheChainAndReadsFallbacksFromThePhone() {
        val client = UssdChainClient(BuildConfig.TELNOTRO_BASE_URL, session)
        // save returns the chain the server stored.
        assertEquals(listOf(primary), client.save(listOf(primary)).map { it.offerId })
        assertEquals(listOf("1GB 1 day"), client.fetch().map { it.name })

        // Fallbacks are saved with the user's session and read back below with the device token.
        client.saveFallbacks(primary, backups.map { it.offerId })
        val phone = UssdChainClient(BuildConfig.TELNOTRO_BASE_URL, null, BackendStandIn.deviceTokenFor("ann@shop.test"))
        assertEquals(listOf("500MB", "250MB"), phone.fetchFallbacks(primary).map { it.name })
        // The phone sees the same chain the user saved.
        assertEquals(listOf(primary), phone.fetch().map { it.offerId })
    }

    @Test
    fun aBaseUrlEndingInASlashReachesTheChain() {
        // A trailing slash on the base URL must still reach the chain endpoints.
        val client = UssdChainClient("${BuildConfig.TELNOTRO_BASE_URL}/", session)
        assertEquals(listOf(primary), client.save(listOf(primary)).map { it.offerId })
        assertEquals(listOf("1GB 1 day"), client.fetch().map { it.name })
    }

    @Test
    fun aStaleFallbackWriteIsNotAppliedAndThePhoneAdoptsTheNewerServerCopy() {
        // asRemote adapts the client to the remote side that FallbackConfigStore syncs against.
        val remote = UssdChainClient(BuildConfig.TELNOTRO_BASE_URL, session).asRemote()
        var now = 5_000L
        // The first store's clock follows now, and the test moves it forward later.
        val first = FallbackConfigStore(MapKeyValue(), clock = { now })
        // The second store's clock is fixed at 1_000, so its writes are always older.
        val second = FallbackConfigStore(MapKeyValue(), clock = { 1_000L })

        first.save(primary, backups)
        // One pending config was pushed.
        assertEquals(1, first.sync(remote))
        // refresh pulls the server copy into the second store.
        assertEquals(backups.map { it.offerId }, second.refresh(primary, remote)!!.offers.map { it.offerId })

        now = 9_000L
        // At 9_000 the first store saves only the first backup and syncs it, which makes version 2
        // on the server.
        first.save(primary, backups.take(1))
        first.sync(remote)
        // Same version as the server's, but older: the server keeps its copy and the phone takes it.
        second.save(primary, backups.drop(1))
        // The sync still handles one config, even though the server keeps its own copy.
        assertEquals(1, second.sync(remote))

        val adopted = second.load(primary)!!
        // The phone now holds the first store's one-backup chain.
        assertEquals(listOf(backups[0].offerId), adopted.offers.map { it.offerId })
        // The local copy and the server agree on version 2.
        assertEquals(listOf(2, 2), listOf(adopted.version, remote.get(primary).version))
        // Nothing is left pending after the server copy is adopted.
        assertTrue(second.pending().isEmpty())
    }
}
