/*
 * Checks SwitchScheduler.reschedule for one daily rule whose window is open now in Nairobi time.
 * The scheduler must activate the rule's offer, deactivate the other one, arm an alarm at the time
 * stored under NEXT_AT, and enqueue the SwitchWorker safety net. The rule is then turned off and
 * the alarm fired by hand, which should clear NEXT_AT and leave every offer active again.
 */
package com.telnotro.app.execution

import android.app.AlarmManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.OfferDto
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SwitchSchedulerTest {

    @Test
    fun aRuleSwitchesToItsOfferArmsItsAlarmAndTheAlarmRestoresTheOffersOnceItIsOff() {
        val app = Phone.setUp()
        val store = LocalStore(app)
        store.saveOfferLocally(OfferDto("m1", "*188*6*2*1#", "45 Minutes", 22, "Minutes"))
        store.saveOfferLocally(OfferDto("d1", "*188*6*1*1#", "250MB Daily", 20, "Data"))
        // The rule's times are read in the Nairobi zone, so the window is built from a clock in
        // that zone.
        val now = Calendar.getInstance(SwitchEngine.NAIROBI)
        // Formats now, shifted by shiftMin, as HH:mm; for example, 14:05 shifted by -60 gives
        // 13:05, and shifting across midnight wraps the hour, so 00:30 shifted by -60 gives 23:30.
        fun hhmm(shiftMin: Int): String {
            val c = now.clone() as Calendar
            c.add(Calendar.MINUTE, shiftMin)
            return "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        }
        // The window runs from an hour ago to an hour ahead, so now lies inside it; d1 is the
        // offer the rule switches to and m1 the offer switched away from.
        val rule = AutomaticSwitchingRule("r1", "Days", "d1", "m1", hhmm(-60), hhmm(60), "daily", null, null, true, 0L)
        store.saveAutomaticSwitchingRulesLocally(listOf(rule))

        SwitchScheduler.reschedule(app)

        val offers = store.cachedOffers().associateBy { it.id }
        assertTrue(offers.getValue("d1").active)
        assertFalse(offers.getValue("m1").active)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The alarm is armed for exactly the time stored under NEXT_AT.
        assertEquals(store.rawPref(SwitchScheduler.NEXT_AT)!!.toLong(), alarm.triggerAtTime)
        // The safety net's first run starts at once; between runs it waits ENQUEUED.
        Phone.waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork(SwitchWorker.NAME).get().single().state == WorkInfo.State.ENQUEUED }

        // The agent turns the rule off; the next alarm puts both offers back as they were.
        store.saveAutomaticSwitchingRulesLocally(listOf(rule.copy(active = false)))
        // Fires the alarm's PendingIntent directly instead of advancing the clock to its trigger
        // time.
        alarm.operation!!.send()
        // The wait ends once the alarm's run has removed NEXT_AT.
        Phone.waitFor { store.rawPref(SwitchScheduler.NEXT_AT) == null }
        assertTrue(store.cachedOffers().all { it.active })
    }
}
