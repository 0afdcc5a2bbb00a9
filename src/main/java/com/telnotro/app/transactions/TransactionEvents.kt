package com.telnotro.app.transactions

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tiny cross-screen event bus — "transactions changed, refresh now".
 *
 * StateFlow always holds the current Long; each call to [notifyChanged] bumps the counter,
 * so a collector sees a new value on every change.
 */
object TransactionEvents {
    private val _changed = MutableStateFlow(0L)
    val changed: StateFlow<Long> = _changed

    /** Bumps the change counter. */
    fun notifyChanged() {
        // Each call bumps the counter, so a collector always gets a new value and StateFlow cannot
        // drop a repeat as equal. A slow collector may still see only the latest value.
        _changed.value = _changed.value + 1
    }
}
