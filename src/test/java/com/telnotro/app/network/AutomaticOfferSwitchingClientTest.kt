/*
 * Round-trips one automatic switching rule through AutomaticOfferSwitchingClient with a seeded
 * user's session. save reports success, and list returns the rule with its name, offer ids and
 * times. delete, given the listed id, then leaves the list empty.
 */
package com.telnotro.app.network

import com.telnotro.app.BuildConfig
import com.telnotro.app.model.AutomaticSwitchingRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AutomaticOfferSwitchingClientTest {
    private lateinit var client: AutomaticOfferSwitchingClient

    @Before
    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        client = AutomaticOfferSwitchingClient(BuildConfig.TELNOTRO_BASE_URL, BackendStandIn.sessionFor("ann@shop.test"))
    }

    @Test
    fun savesListsAndDeletesARule() {
        // The window runs from 22:00 to 06:00 and crosses midnight; the remaining arguments are
        // not checked after listing.
        val rule = AutomaticSwitchingRule("r1", "Night", "offer-a", "offer-b", "22:00", "06:00", "Every Day",
            null, null, true, 1_000L)
        assertTrue(client.save(rule))

        val listed = client.list().single()
        assertEquals(listOf("Night", "offer-a", "offer-b", "22:00", "06:00"),
            listOf(listed.ruleName, listed.primaryOfferId, listed.fallbackOfferId, listed.startTime, listed.endTime))

        // The delete uses the id the server returned from list, not the "r1" passed to save.
        client.delete(listed.id)
        assertTrue(client.list().isEmpty())
    }
}
