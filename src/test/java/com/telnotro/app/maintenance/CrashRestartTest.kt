package com.telnotro.app.maintenance

import android.app.AlarmManager
import android.os.Looper
import com.telnotro.app.MainActivity
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class CrashRestartTest {

    @Test
    fun aCrashIsWrittenUploadedAndBooksARestartThatStartsTheApp() {
        val app = Phone.setUp()
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser("shop@example.com", "secret")
        LocalStore(app).setDeviceToken(BackendStandIn.deviceTokenFor("shop@example.com"))

        val main = Thread.currentThread()
        // Saved so the finally block can restore the process's handler whatever the guard does.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        val error = IllegalStateException("boom\nafter retry")
        try {
            // The lambda stands in for the next handler and captures what it receives; the last
            // block books the restart.
            CrashGuard.install(CrashReports.file(app), main, { _, e -> passedOn = e }) { CrashRestartReceiver.book(app) }
            // Calls the installed handler directly rather than throwing, so the test thread
            // survives the crash.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(main, error)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertSame(error, passedOn)
        // The file holds the exception's class and the first line of its message.
        assertTrue(CrashReports.file(app).readText().contains("IllegalStateException: boom"))

        assertTrue(CrashReports.upload(app))
        // A message over two lines stays one record, stack and all.
        assertTrue(BackendStandIn.crashes().single().getJSONArray("records").getString(0).contains("boom after retry @ "))
        // Sent once: the next upload has nothing new.
        assertTrue(CrashReports.upload(app))
        assertEquals(1, BackendStandIn.crashes().size)

        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // Delivers the alarm's saved intent as a broadcast instead of waiting for the trigger
        // time.
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        Phone.waitFor(15_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
