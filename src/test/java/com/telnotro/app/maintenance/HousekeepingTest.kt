/*
 * Checks Housekeeping.run on the cache directory and raw preferences. Files are pruned by age and
 * kind, sched_exec_ keys are kept only for renewals that still exist, and a second run within six
 * hours does nothing unless forced.
 */
package com.telnotro.app.maintenance

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HousekeepingTest {

    @Test
    fun housekeepingPrunesOldFilesAndOrphanKeysAtMostEverySixHours() {
        val app = RuntimeEnvironment.getApplication()
        val store = LocalStore(app)
        val now = System.currentTimeMillis()
        // Writes a cache file and backdates its modified time by ageMs.
        fun file(name: String, ageMs: Long) = File(app.cacheDir, name).apply {
            writeText("x")
            setLastModified(now - ageMs)
        }
        val old = file("receipt.jpg", 2 * Housekeeping.DAY)
        val fresh = file("today.jpg", 60_000L)
        // A .part file is removed at two hours old, younger than the day after which plain files
        // go.
        val part = file("download.part", 2 * 60 * 60 * 1000L)
        // The update file numbered 0 is removed at age zero, while the one numbered 999999 is kept
        // at three days old.
        val staleUpdate = file("telnotro-update-0.apk", 0L)
        val newUpdate = file("telnotro-update-999999.apk", 3 * Housekeeping.DAY)
        store.saveScheduledRenewal(ScheduledRenewal("r1", "0712345678", "d1", "250MB Daily", "2030-01-01 10:30",
            0L, false, 1, "SCHEDULED", now, null))
        store.setRawPref("sched_exec_r1", "1")
        // r1 matches the saved renewal's id; gone matches no renewal.
        store.setRawPref("sched_exec_gone", "1")

        Housekeeping.run(app)
        assertFalse(old.exists())
        assertTrue(fresh.exists())
        assertFalse(part.exists())
        assertFalse(staleUpdate.exists())
        assertTrue(newUpdate.exists())
        assertEquals("1", store.rawPref("sched_exec_r1"))
        assertNull(store.rawPref("sched_exec_gone"))

        // Within six hours nothing runs unless forced.
        val later = file("later.jpg", 2 * Housekeeping.DAY)
        // The state matches the first run's, yet later.jpg survives because this run falls within
        // six hours of the last one.
        Housekeeping.run(app)
        assertTrue(later.exists())
        Housekeeping.run(app, force = true)
        assertFalse(later.exists())
    }
}
