/*
 * Stores the offer catalog and the transaction log as ordered JSON rows, plus deleted offer ids
 * and string key-value pairs, in one on-device SQLite database reached through the single instance
 * that of returns. The catalog and the log are only ever rewritten as a whole through replace.
 * Their load methods return null until a flag records that a write has happened. Public methods
 * are @Synchronized on that instance.
 */
package com.telnotro.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * On-device database for the offer catalog, the transaction log, deleted offer ids and a small
 * key-value table. Each catalog or log item is one row.
 */
class SqliteLocalDb private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx, "telnotro_local.db", null, 1), LocalDb {

    override fun onCreate(db: SQLiteDatabase) {
        // `seq` keeps the rows in exactly the order they were written.
        db.execSQL("CREATE TABLE offers(id TEXT PRIMARY KEY, seq INTEGER, json TEXT)")
        db.execSQL("CREATE TABLE transactions(key TEXT PRIMARY KEY, seq INTEGER, json TEXT)")
        db.execSQL("CREATE TABLE offer_deletes(id TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY, v TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 is the only version; there is nothing to migrate.
    }

    /**
     * Returns the JSON strings sorted by seq, which is the list index that replace assigned.
     */
    private fun rows(table: String): List<String> =
        readableDatabase.rawQuery("SELECT json FROM $table ORDER BY seq", null).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }

    /**
     * Deleting and reinserting inside one transaction means a failure partway leaves the old rows
     * in place. With CONFLICT_REPLACE a repeated key keeps its last occurrence: keys a, b, a store
     * a at seq 2 and b at seq 1, so they read back as b then a.
     */
    private fun replace(table: String, keyCol: String, rows: List<Pair<String, String>>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM $table")
            rows.forEachIndexed { i, (key, json) ->
                db.insertWithOnConflict(table, null, ContentValues().apply {
                    put(keyCol, key)
                    put("seq", i)
                    put("json", json)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /* ---------------- offer catalog ---------------- */

    /** Null until the catalog has been written once. */
    @Synchronized override fun loadOffers(): List<String>? =
        if (metaGet("offers_saved") == "1") rows("offers") else null

    /**
     * The flag is set after the rows are written, so saving an empty list makes loadOffers return
     * an empty list rather than null.
     */
    @Synchronized override fun replaceOffers(rows: List<Pair<String, String>>) {
        replace("offers", "id", rows)
        metaPut("offers_saved", "1")
    }

    /* ---------------- live transaction log ---------------- */

    @Synchronized override fun loadTransactions(): List<String>? =
        if (metaGet("tx_saved") == "1") rows("transactions") else null

    @Synchronized override fun replaceTransactions(rows: List<Pair<String, String>>) {
        replace("transactions", "key", rows)
        metaPut("tx_saved", "1")
    }

    /* ---------------- offer tombstones ---------------- */

    /** Ids of offers the user deleted. */
    @Synchronized override fun offerDeletes(): List<String> =
        readableDatabase.rawQuery("SELECT id FROM offer_deletes", null).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }

    /**
     * The whole set is replaced in one transaction, and duplicate ids are dropped before
     * insertion.
     */
    @Synchronized override fun setOfferDeletes(ids: List<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM offer_deletes")
            ids.distinct().forEach {
                db.execSQL("INSERT OR IGNORE INTO offer_deletes(id) VALUES(?)", arrayOf(it))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /* ---------------- small keys ---------------- */

    @Synchronized override fun kvGet(key: String): String? =
        readableDatabase.rawQuery("SELECT v FROM kv WHERE k=?", arrayOf(key)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    /**
     * Overwrites any existing value for the key. kvGet returns null only for keys that were never
     * put.
     */
    @Synchronized override fun kvPut(key: String, value: String) {
        writableDatabase.execSQL("INSERT OR REPLACE INTO kv(k,v) VALUES(?,?)", arrayOf(key, value))
    }

    /**
     * Double-checked locking on the volatile field creates one instance per process. It holds the
     * application context, so later calls with other contexts get the same instance back.
     */
    companion object {
        @Volatile private var inst: SqliteLocalDb? = null
        fun of(context: Context): SqliteLocalDb =
            inst ?: synchronized(this) {
                inst ?: SqliteLocalDb(context.applicationContext).also { inst = it }
            }
    }
}
