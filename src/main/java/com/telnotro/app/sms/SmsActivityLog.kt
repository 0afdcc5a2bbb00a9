/*
 * Keeps a short newest-first history of SMS intake outcomes as one JSON array string in private
 * SharedPreferences. add reads the stored array, puts the new entry in front and rewrites the
 * whole string; recent parses it back into Entry values.
 */
package com.telnotro.app.sms

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * A tiny rolling log of what SMS intake did, kept in SharedPreferences.
 * Holds at most [MAX] entries, newest first.
 */
object SmsActivityLog {
    private const val PREFS = "sms_activity_log"
    private const val KEY = "entries"
    private const val MAX = 30

    data class Entry(
        val atMillis: Long,
        val sender: String,
        val result: String,
        val detail: String,
    )

    @Synchronized
    fun add(context: Context, sender: String?, result: String, detail: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val old = JSONArray(prefs.getString(KEY, "[]") ?: "[]")
        val next = JSONArray().apply {
            put(
                JSONObject()
                    .put("t", System.currentTimeMillis())
                    .put("s", sender ?: "")
                    .put("r", result)
                    .put("d", detail),
            )
            // With the new entry already first, at most MAX - 1 older ones are kept, so 30 stored
            // entries become 29 plus the new one and the oldest falls off.
            val keep = minOf(old.length(), MAX - 1)
            for (i in 0 until keep) put(old.getJSONObject(i))
        }
        prefs.edit().putString(KEY, next.toString()).apply()
    }

    fun recent(context: Context): List<Entry> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Stored text that cannot be parsed as an array yields an empty list instead of throwing.
        val array = runCatching { JSONArray(prefs.getString(KEY, "[]") ?: "[]") }.getOrNull()
            ?: return emptyList()
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            Entry(
                atMillis = o.optLong("t"),
                sender = o.optString("s"),
                result = o.optString("r"),
                detail = o.optString("d"),
            )
        }
    }
}
