package com.telnotro.app.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telnotro.app.data.LocalStore
import com.telnotro.app.maintenance.CrashReports
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/** The crash log upload (CrashReports) to `/diagnostics/crash`. */
@RunWith(RobolectricTestRunner::class)
class CrashReportsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        TestPhone.prepare(ctx)
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        LocalStore(ctx).setDeviceToken(BackendStandIn.deviceTokenFor("ann@shop.test"))
    }

    @Test
    fun uploadsEachCrashRecordOnce() {
        // Two records, one per line, each beginning with a millisecond time.
        CrashReports.file(ctx).writeText("1000 java.lang.IllegalStateException: boom\n2000 java.lang.NullPointerException\n")
        assertTrue(CrashReports.upload(ctx))
        // The second upload still returns true even though it has nothing new to send.
        assertTrue(CrashReports.upload(ctx))

        // single() proves the second upload posted no further batch.
        val posted = BackendStandIn.crashes().single().getJSONArray("records")
        assertEquals(listOf("1000 java.lang.IllegalStateException: boom", "2000 java.lang.NullPointerException"),
            (0 until posted.length()).map { posted.getString(it) })
    }
}
