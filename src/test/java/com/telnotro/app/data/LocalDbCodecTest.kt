/*
 * Tests LocalDbCodec.migrate. It reads legacy preference values through a getter, copies offers,
 * transactions and both delete queues into a LocalDb, and removes each key through a remover. A
 * marker stored in the database makes the move run only once. Data already in the database wins
 * over the legacy copy.
 */
package com.telnotro.app.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The one-time move of the legacy preference blobs into the local database. */
@RunWith(RobolectricTestRunner::class)
class LocalDbCodecTest {
    /**
     * The mutable map acts as the preference file: reads come from it and removals delete from it.
     */
    private fun migrate(db: LocalDb, legacy: MutableMap<String, String>) =
        LocalDbCodec.migrate(db, { legacy[it] }) { legacy.remove(it) }

    @Test
    fun legacyBlobsMoveIntoTheDatabaseOnce() {
        val db = MemoryLocalDb()
        db.setOfferDeletes(listOf("o6"))
        val legacy = mutableMapOf(
            "cached_offers_v2" to """[{"id":"o1","name":"1GB Daily"}]""",
            "cached_transactions_list" to """[{"id":"t1","provider_code":"C1"},{"id":"t2","provider_code":"C1"},{"id":"t3","provider_code":""},{"id":"t4"}]""",
            "pending_offer_deletes" to """["o7","o6"]""",
            "pending_txn_deletes" to """{"ids":["t9"],"codes":[]}""",
        )
        migrate(db, legacy)
        assertEquals(listOf("o1"), db.loadOffers()!!.map { JSONObject(it).getString("id") })
        // t2 repeats C1's provider code and is dropped; rows with an empty or missing code are all
        // kept.
        assertEquals(listOf("t1", "t3", "t4"), db.loadTransactions()!!.map { JSONObject(it).getString("id") })
        // Merged with the o6 already stored, without a duplicate, and the existing entry comes
        // first.
        assertEquals(listOf("o6", "o7"), db.offerDeletes())
        assertEquals(setOf("t9"), TransactionDeleteQueue(DbKeyValue(db)).ids())
        assertTrue(legacy.isEmpty())

        legacy["cached_offers_v2"] = """[{"id":"o2"}]"""
        migrate(db, legacy) // already marked: nothing is read again
        assertEquals(1, db.loadOffers()!!.size)
        // The re-added key is left in place because nothing removes it on the second run.
        assertEquals(1, legacy.size)
    }

    @Test
    fun storedDataIsNeverOverwritten() {
        val db = MemoryLocalDb()
        db.replaceOffers(emptyList())
        db.kvPut("pending_txn_deletes", """{"ids":["kept"],"codes":[]}""")
        migrate(db, mutableMapOf("cached_offers_v2" to """[{"id":"o1"}]""", "pending_txn_deletes" to """{"ids":["old"]}"""))
        // The stored empty list stays as it is and is not filled from the legacy blob.
        assertEquals(emptyList<String>(), db.loadOffers())
        // The existing delete queue is kept; the legacy ids are discarded.
        assertEquals(setOf("kept"), TransactionDeleteQueue(DbKeyValue(db)).ids())
    }
}
