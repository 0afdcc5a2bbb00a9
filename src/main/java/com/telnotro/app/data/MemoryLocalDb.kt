/*
 * Holds offer and transaction rows, offer deletions and key-value pairs in plain fields, standing
 * in for the local database without Android.
 */
package com.telnotro.app.data

/** In-memory LocalDb (no Android). */
class MemoryLocalDb : LocalDb {
    /**
     * Null means never replaced, so loadOffers returns null; migrate fills offers only then.
     */
    private var offers: List<Pair<String, String>>? = null
    private var txs: List<Pair<String, String>>? = null
    private var deletes: List<String> = emptyList()
    private val kv = HashMap<String, String>()

    override fun loadOffers(): List<String>? = offers?.map { it.second }
    override fun replaceOffers(rows: List<Pair<String, String>>) { offers = rows }
    override fun loadTransactions(): List<String>? = txs?.map { it.second }
    override fun replaceTransactions(rows: List<Pair<String, String>>) { txs = rows }
    override fun offerDeletes(): List<String> = deletes
    override fun setOfferDeletes(ids: List<String>) { deletes = ids.distinct() }
    override fun kvGet(key: String) = kv[key]
    override fun kvPut(key: String, value: String) { kv[key] = value }
}
