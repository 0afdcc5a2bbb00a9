package com.telnotro.app.engage

import com.telnotro.app.data.LocalStore
import com.telnotro.app.offline.RenewalSchedule
import org.json.JSONArray

/**
 * Engage messages recorded per id, stored under `engage_hist_<id>` as a
 * capped list (last [KEEP]) of "<RenewalSchedule.format(now)>|<text>"
 * entries, oldest first.
 */
object EngageHistory {

    private const val KEEP = 30
    private fun key(id: String) = "engage_hist_$id"

    fun add(store: LocalStore, id: String, text: String, now: Long = System.currentTimeMillis()) {
        // A missing or unreadable stored value starts a fresh list, so a corrupt entry drops the
        // history instead of failing the add.
        val arr = try { JSONArray(store.rawPref(key(id)) ?: "[]") } catch (_: Throwable) { JSONArray() }
        arr.put("${RenewalSchedule.format(now)}|$text")
        val trimmed = JSONArray()
        // Keeps only the newest KEEP entries; with 31 stored, indices 1 to 30 survive.
        for (i in maxOf(0, arr.length() - KEEP) until arr.length()) trimmed.put(arr.get(i))
        store.setRawPref(key(id), trimmed.toString())
    }

    /** Stored entries in insertion order (oldest first). */
    fun list(store: LocalStore, id: String): List<String> {
        val arr = try { JSONArray(store.rawPref(key(id)) ?: "[]") } catch (_: Throwable) { JSONArray() }
        return (0 until arr.length()).map { arr.optString(it) }
    }
}
