/*
 * Backs the execution guard's store with SharedPreferences: each order id is a key, and its value
 * is the time it was added.
 */
package com.telnotro.app.accessibility

import android.content.SharedPreferences
import com.telnotro.app.execution.UssdExecutionGuard

/** Thin Store adapter over a SharedPreferences file. */
class PrefsExecutionStore(private val prefs: SharedPreferences) : UssdExecutionGuard.Store {
    override fun contains(orderId: String): Boolean = prefs.contains(orderId)
    override fun add(orderId: String) {
        prefs.edit().putLong(orderId, System.currentTimeMillis()).apply()
    }
}
