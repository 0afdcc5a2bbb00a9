/*
 * Checks that CallReturn brings MainActivity back after a call that rang, was answered and ended
 * while the activity was in front. The test looks for a restart intent carrying
 * FLAG_ACTIVITY_REORDER_TO_FRONT.
 */
package com.telnotro.app.maintenance

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import com.telnotro.app.MainActivity
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallReturnTest {

    @Test
    fun theAppComesBackAfterACallThatBeganWhileItWasInFront() {
        val app = RuntimeEnvironment.getApplication()
        // The app comes back through its accessibility service.
        Robolectric.setupService(TelnoTroAccessibilityService::class.java).onServiceConnected()
        // Started: the activity tells CallReturn it is in front.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Drops the launch made by setup, so the next started activity can only be the one
        // CallReturn starts.
        shadowOf(app).clearNextStartedActivities()

        // Ringing, off-hook and idle, in the order a received call passes through them.
        CallReturn.onCallState(app, TelephonyManager.CALL_STATE_RINGING)
        CallReturn.onCallState(app, TelephonyManager.CALL_STATE_OFFHOOK)
        CallReturn.onCallState(app, TelephonyManager.CALL_STATE_IDLE)
        // Runs whatever the call states posted to the main looper within the next 600 ms of
        // Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        val back = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        // Reorder to front, so the existing activity is brought up rather than a new one stacked
        // on top of it.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }
}
