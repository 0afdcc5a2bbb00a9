/*
 * Stores strings in SharedPreferences, where a missing key reads as null and each put writes
 * synchronously through commit.
 */
package com.telnotro.app.data

import android.content.SharedPreferences

/** Minimal key-value over SharedPreferences. */
class PrefsKeyValue(private val prefs: SharedPreferences) : KeyValue {
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun put(key: String, value: String) { prefs.edit().putString(key, value).commit() }
}
