package com.telnotro.app.maintenance

import android.content.Context
import android.os.Build
import com.telnotro.app.data.LocalStore
import java.io.File

/**
 * Storage housekeeping. Runs at most once per [MIN_GAP] (it's a full recursive sweep). Three jobs:
 *
 *  - sweep stale downloaded update APKs (`telnotro-update-<code>.apk` at or below the installed version code),
 *  - sweep orphan in-progress resume files (`*.part` older than an hour),
 *  - prune `SharedPreferences` keys for schedules that no longer exist (`sched_exec_` AND the paired
 *    `engage_retry_` / `engage_hist_`).
 *
 * The pure rules (`shouldDelete`, `orphanKeys`) are unit-testable without a device.
 * Every job is error-isolated — a failed job never stops the others.
 */
object Housekeeping {

    const val DAY = 24L * 60 * 60 * 1000
    const val PART_MAX_AGE = 60L * 60 * 1000       // a temp file >1h with no write is orphaned
    const val MIN_GAP = 6L * 60 * 60 * 1000        // run at most every 6h (a recursive cache sweep is heavy)

    private val UPDATE_APK = Regex("telnotro-update-(\\d+)\\.apk")

    /**
     * Pure: should this cache [name] be deleted? `.part` orphan → older than an hour; a downloaded update APK →
     * its `telnotro-update-<code>.apk` code is at/below [installedCode] or unreadable; anything else → older than a
     * day. Unit-testable without touching a filesystem.
     */
    fun shouldDelete(name: String, lastModified: Long, now: Long, installedCode: Long): Boolean = when {
        // `.part` is checked first, so a partial update download such as
        // "telnotro-update-5.apk.part" follows the one-hour rule, not the version rule.
        name.endsWith(".part") -> now - lastModified > PART_MAX_AGE
        else -> {
            val m = UPDATE_APK.matchEntire(name)
            // A version code too large for a Long is unreadable and gets deleted. Update APKs
            // ignore age: with installedCode 42, "-42.apk" goes at once and "-43.apk" stays at any
            // age.
            if (m != null) m.groupValues[1].toLongOrNull()?.let { it <= installedCode } ?: true
            else now - lastModified > DAY
        }
    }

    /**
     * Pure: which [allKeys] are orphaned — written under a schedule key (`sched_exec_`, `engage_retry_`,
     * `engage_hist_`) whose schedule id isn't in [scheduleIds] (the live schedule set).
     */
    fun orphanKeys(allKeys: Collection<String>, scheduleIds: Set<String>): List<String> {
        val prefixes = listOf("sched_exec_", "engage_retry_", "engage_hist_")
        return allKeys.filter { k ->
            prefixes.any { p -> k.startsWith(p) && k.removePrefix(p) !in scheduleIds }
        }
    }

    /** Walk [dir], deleting per [shouldDelete]; drop directories left empty and older than a day. Returns deleted count. */
    private fun sweep(dir: File?, now: Long, installedCode: Long): Int {
        var n = 0
        dir?.listFiles()?.forEach { f ->
            if (f.isDirectory) {
                n += sweep(f, now, installedCode)
                // A directory whose listing returns null counts as empty.
                val empty = f.listFiles()?.isEmpty() != false
                if (empty && now - f.lastModified() > DAY) f.delete()
            } else if (shouldDelete(f.name, f.lastModified(), now, installedCode)) {
                // Only files that are actually removed are counted. Removed directories are not.
                if (f.delete()) n++
            }
        }
        return n
    }

    /** Run housekeeping if at least [MIN_GAP] has passed since the last run ([force] skips that check). */
    @Synchronized
    fun run(context: Context, force: Boolean = false) {
        val app = context.applicationContext
        val store = LocalStore(app)
        val now = System.currentTimeMillis()
        if (!force) {
            // A missing or non-numeric stamp reads as 0, so the sweep runs.
            val last = store.rawPref("housekeeping_at")?.toLongOrNull() ?: 0L
            if (now - last < MIN_GAP) return
        }
        // The stamp is written before any job runs, so a run that throws is still not retried
        // within MIN_GAP. A forced run also restarts the gap.
        store.setRawPref("housekeeping_at", now.toString())
        val installed = try {
            val pi = app.packageManager.getPackageInfo(app.packageName, 0)
            // If this lookup fails, installed is 0 and only APKs with code 0 or less, or an
            // unreadable code, are deleted.
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (t: Throwable) { 0L }
        // 1 + 2 — stale downloaded updates + orphan .part resumes, in the app cache and external cache.
        try { sweep(app.cacheDir, now, installed) } catch (_: Throwable) {}
        // externalCacheDir can be null, and sweep treats null as nothing to do.
        try { sweep(app.externalCacheDir, now, installed) } catch (_: Throwable) {}
        // 3 — SharedPreferences for schedules that no longer exist.
        try {
            // If loading schedules throws, no keys are pruned. If it returns no schedules, every
            // schedule key is an orphan.
            val ids = store.loadScheduledRenewals().map { it.id }.toSet()
            store.removeRawPrefs(orphanKeys(store.rawKeys(), ids))
        } catch (_: Throwable) {}
    }
}
