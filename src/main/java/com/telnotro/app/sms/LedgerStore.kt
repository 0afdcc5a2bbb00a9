package com.telnotro.app.sms

/** Minimal storage seam for the auto-confirm ledger. */
interface LedgerStore {
    fun all(): Map<String, Long>
    /**
     * The default builds the whole map on every call.
     */
    fun contains(key: String): Boolean = all().containsKey(key)
    fun put(key: String, atMillis: Long)
    fun remove(keys: Collection<String>)
}
