package com.telnotro.app.data

/** [KeyValue] backed by the local database. */
class DbKeyValue(private val db: LocalDb) : KeyValue {
    /**
     * Missing-key behaviour is whatever LocalDb.kvGet returns.
     */
    override fun get(key: String): String? = db.kvGet(key)

    override fun put(key: String, value: String) {
        db.kvPut(key, value)
    }
}
