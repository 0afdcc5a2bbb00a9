package com.telnotro.app.data

/**
 * A small durable key/value store holding offers, the local transaction mirror, and tombstones of
 * locally-deleted offers, as raw strings.
 */
interface LocalDb {
    /** Replace the whole `offers` set with one entry per serialized row. */
    fun replaceOffers(rows: List<Pair<String, String>>)

    /** The whole `offers` set, one raw string per row. */
    fun loadOffers(): List<String>?

    /** Replace the whole local transaction mirror with one entry per serialized row. */
    fun replaceTransactions(rows: List<Pair<String, String>>)

    /** The whole local transaction mirror, one raw string per row. */
    fun loadTransactions(): List<String>?

    /** Persist the `offer_deletes` tombstone id list. */
    fun setOfferDeletes(ids: List<String>)

    /** The `offer_deletes` tombstone id list. */
    fun offerDeletes(): List<String>

    /** Arbitrary key/value data. */
    fun kvPut(key: String, value: String)

    /**
     * Meta values live in this same key space under the "meta:" prefix. A plain key beginning with
     * "meta:" therefore reads and overwrites the same entry as metaGet and metaPut.
     */
    fun kvGet(key: String): String?

    /** Read a meta value, stored under the `meta:` key prefix. */
    fun metaGet(key: String): String? = kvGet("meta:$key")

    /** Write a meta value under the `meta:` key prefix. */
    fun metaPut(key: String, value: String) = kvPut("meta:$key", value)
}
