/*
 * Checks SimLines against fake active subscriptions set on the shadow SubscriptionManager. It
 * covers how lines are counted, how they are named by slot, and how a 1-based line number maps to
 * a subscription id, with one SIM and with two.
 */
package com.telnotro.app.sim

import android.content.Context
import android.telephony.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** SIM lines read from the active subscriptions (Robolectric's telephony shadows). */
@RunWith(RobolectricTestRunner::class)
class SimLinesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Each triple is a subscription id, a 0-based slot index and a carrier name, and the built
     * list becomes the active subscriptions.
     */
    private fun sims(vararg slots: Triple<Int, Int, String>) {
        val sm = ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        shadowOf(sm).setActiveSubscriptionInfos(*slots.map { (id, slot, carrier) ->
            SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setCarrierName(carrier).buildSubscriptionInfo()
        }.toTypedArray())
    }

    @Test
    fun twoSimsAreNamedAndResolvedBySlot() {
        sims(Triple(11, 1, "Airtel"), Triple(7, 0, "Safaricom"))
        assertTrue(SimLines.isDual(ctx))
        assertEquals(listOf("SIM 1 - Safaricom", "SIM 2 - Airtel"), SimLines.named(ctx).map { it.name })
        assertEquals(11, SimLines.subscriptionFor(ctx, 2))
        assertEquals(7, SimLines.exact(ctx, 1))
        assertNull(SimLines.exact(ctx, 3))
    }

    @Test
    fun aSingleSimServesEveryLineExceptExactOnes() {
        sims(Triple(7, 0, ""))
        assertFalse(SimLines.isDual(ctx))
        assertEquals(7, SimLines.subscriptionFor(ctx, 2))
        assertNull(SimLines.exact(ctx, 2))
        assertEquals(listOf("SIM 1", "SIM 2"), listOf(SimLines.labelFor(ctx, 1), SimLines.labelFor(ctx, 2)))
    }
}
