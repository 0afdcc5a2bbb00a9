package com.telnotro.app.data

/** Tiny key-value abstraction so [FallbackConfigStore] is persistence- and SDK-agnostic. */
interface KeyValue {
    /**
     * Null means the key is absent; the store reads that as "none".
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
}
