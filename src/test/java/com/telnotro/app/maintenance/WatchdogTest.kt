package com.telnotro.app.maintenance

import android.app.Service
import androidx.work.WorkManager
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.Phone
import com.telnotro.app.sms.SmsPollingWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {

    @Test
    fun theWatchdogSchedulesItsWorkerAndARunStartsWhatItKeepsAlive() {
        val app = Phone.setUp()
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser("shop@example.com", "secret")
        val store = LocalStore(app)
        store.setDeviceToken(BackendStandIn.deviceTokenFor("shop@example.com"))
        // The crash file is written before ensure, so the run has exactly one record to send; the
        // last assertion expects one posted batch.
        CrashGuard.write(CrashReports.file(app), CrashGuard.record("worker", IllegalStateException("lost"), 1_000L))

        Watchdog.schedule(app)
        val work = WorkManager.getInstance(app)
        // "EbWatchdog" is the unique work name that schedule uses, and one entry proves a single
        // job was enqueued.
        assertEquals(1, work.getWorkInfosForUniqueWork("EbWatchdog").get().size)

        // What the worker's run does.
        Watchdog.ensure(app)
        // The run re-enqueues SMS polling under that worker's own unique name.
        assertEquals(1, work.getWorkInfosForUniqueWork(SmsPollingWorker.WORK_NAME).get().size)
        // nextStartedService returns the intent recorded by the shadow application, which shows
        // the run asked for the service to start.
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, BackendStandIn.crashes().size)
    }

    @Test
    fun keepAliveStartsAndStopsWithTheServiceSwitch() {
        val app = Phone.setUp()
        val store = LocalStore(app)

        // Flipping the switch is enough to start the service; the test never starts it directly.
        store.setServiceOn(true)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Robolectric records startService without running the service, so buildService creates an
        // instance to read its foreground notification.
        val service = Robolectric.buildService(KeepAliveService::class.java).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        store.setServiceOn(false)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // A sticky restart after the switch went off stops at once.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        // isStoppedBySelf confirms the service called stopSelf; the null intent is how a sticky
        // restart arrives.
        assertEquals(true, shadowOf(service).isStoppedBySelf)
    }
}
