/*
 * Keeps three tables in one on-device SQLite database behind LedgerStore: a ledger of recorded
 * codes, an archive of rows with their responses, and one buyer row per phone key. Every public
 * method is @Synchronized on the store, so calls through one instance run one at a time. Ledger
 * inserts keep the first write for a code, archive writes overwrite by code, and buyer notes merge
 * into the existing row. onCreate builds the current schema in one go, while onUpgrade brings
 * older databases up to it step by step.
 */
package com.telnotro.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The on-device SQLite ledger store. UNIQUE(code) is enforced by the primary
 *  key + INSERT OR IGNORE, so a code can be recorded exactly once. */
class SqliteLedgerStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "telnotro_ledger.db", null, 4), LedgerStore {

    override fun onCreate(db: SQLiteDatabase) {
        // The column defaults match the ones onUpgrade adds, so a fresh database and an upgraded
        // one read back the same through ledgerBetween.
        db.execSQL("CREATE TABLE ledger(code TEXT PRIMARY KEY, phone TEXT, offer_name TEXT, " +
            "category TEXT, amount INTEGER, commission REAL, sim INTEGER, status TEXT, " +
            "at_ms INTEGER, day TEXT, offer_id TEXT DEFAULT '', original_code TEXT DEFAULT '', " +
            "designation TEXT DEFAULT 'PRIMARY', eligible INTEGER DEFAULT 0)")
        // The index is on at_ms because ledgerBetween filters on a range of that column.
        db.execSQL("CREATE INDEX ledger_at ON ledger(at_ms)")
        db.execSQL("CREATE TABLE archive(code TEXT PRIMARY KEY, day TEXT, at_ms INTEGER, " +
            "phone TEXT, offer_name TEXT, amount INTEGER, status TEXT, response TEXT)")
        db.execSQL("CREATE INDEX archive_day ON archive(day)")
        createBuyers(db)
    }

    /**
     * Each step checks oldVersion on its own, so a database several versions behind runs every
     * step it missed; from version 1, the version-3, version-4 and version-2 blocks all run, in
     * that written order.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) {
            // Columns may already exist; a failing ALTER is ignored.
            listOf("offer_id TEXT DEFAULT ''", "original_code TEXT DEFAULT ''",
                "designation TEXT DEFAULT 'PRIMARY'").forEach { col ->
                runCatching { db.execSQL("ALTER TABLE ledger ADD COLUMN $col") }
            }
        }
        if (oldVersion < 4) {
            // Existing rows: fallback entries earn nothing, the rest are
            // eligible when they carry a commission.
            runCatching { db.execSQL("ALTER TABLE ledger ADD COLUMN eligible INTEGER DEFAULT 0") }
            db.execSQL("UPDATE ledger SET commission=0 WHERE designation='FALLBACK'")
            // A NULL designation counts as PRIMARY here. A row whose commission is 0 or NULL stays
            // at eligible 0, because NULL>0 is not true.
            db.execSQL("UPDATE ledger SET eligible=1 WHERE COALESCE(designation,'PRIMARY')<>'FALLBACK' AND commission>0")
        }
        if (oldVersion < 2) {
            createBuyers(db)
            // Seed buyers from the ledger, keyed by the last 9 digits of the phone.
            db.rawQuery("SELECT phone, MIN(at_ms) FROM ledger WHERE phone IS NOT NULL AND phone<>'' GROUP BY phone", null).use { c ->
                while (c.moveToNext()) {
                    val digits = (c.getString(0) ?: "").filter { it.isDigit() }
                    if (digits.length >= 9) {
                        // Example: phone "034 12 345 67" gives digits 0341234567, and its last
                        // nine, 341234567, become the key. Phones with fewer than nine digits are
                        // skipped. Different spellings with the same last nine digits collapse to
                        // one key, and ON CONFLICT keeps the earliest first_ms among them.
                        db.execSQL("INSERT INTO buyers(k, first_ms, last_ms, last_offer, name) VALUES(?,?,?,'','') " +
                            "ON CONFLICT(k) DO UPDATE SET first_ms=MIN(first_ms, excluded.first_ms)",
                            arrayOf(digits.takeLast(9), c.getLong(1), c.getLong(1)))
                    }
                }
            }
        }
    }

    /**
     * Example: with a stored row of first_ms 100, last_ms 200 and offer A, a call at 150 with
     * offer B leaves 100, 200 and A, while a call at 300 gives 100, 300 and B. The CASE sees the
     * old last_ms, since SQLite evaluates every SET expression against the row as it was before
     * the update. The name is written only on the first insert.
     */
    @Synchronized
    override fun noteBuyer(key: String, name: String, offerName: String, atMs: Long) {
        val db = writableDatabase
        // first_ms only ever moves earlier; last_offer follows the latest sighting.
        db.execSQL("INSERT INTO buyers(k, first_ms, last_ms, last_offer, name) VALUES(?,?,?,?,?) " +
            "ON CONFLICT(k) DO UPDATE SET first_ms=MIN(first_ms, excluded.first_ms), " +
            "last_offer=CASE WHEN excluded.last_ms>=last_ms THEN excluded.last_offer ELSE last_offer END, " +
            "last_ms=MAX(last_ms, excluded.last_ms)",
            arrayOf<Any?>(key, atMs, atMs, offerName, name))
    }

    @Synchronized
    override fun buyersFirstSeen(): Map<String, Long> {
        val out = mutableMapOf<String, Long>()
        readableDatabase.rawQuery("SELECT k, first_ms FROM buyers", null).use { c ->
            while (c.moveToNext()) out[c.getString(0)] = c.getLong(1)
        }
        return out
    }

    private fun createBuyers(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS buyers(k TEXT PRIMARY KEY, first_ms INTEGER, " +
            "last_ms INTEGER, last_offer TEXT, name TEXT)")
    }

    /**
     * Returns true only when a row was inserted. A later entry with an existing code changes
     * nothing, so the first recording of a code wins.
     */
    @Synchronized
    override fun insertIfAbsent(e: LedgerEntry): Boolean {
        val cv = ContentValues().apply {
            put("code", e.code); put("phone", e.phone); put("offer_name", e.offerName)
            put("category", e.category); put("amount", e.amount); put("commission", e.commission)
            put("sim", e.sim); put("status", e.status); put("at_ms", e.atMs); put("day", e.day)
            put("offer_id", e.offerId); put("original_code", e.originalCode)
            put("designation", e.designation)
            put("eligible", if (e.commissionEligible) 1 else 0)
        }
        // CONFLICT_IGNORE returns -1 when the code already exists -> a duplicate.
        return writableDatabase.insertWithOnConflict("ledger", null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    @Synchronized
    override fun ledgerBetween(fromMs: Long, toMs: Long): List<LedgerEntry> {
        val out = mutableListOf<LedgerEntry>()
        // The range is half-open, so a row at exactly toMs is left out and back-to-back ranges
        // count no row twice. NULL text comes back as an empty string, a NULL designation as
        // PRIMARY and a NULL eligible as false.
        readableDatabase.rawQuery("SELECT code,phone,offer_name,category,amount,commission,sim,status," +
            "at_ms,day,offer_id,original_code,designation,COALESCE(eligible,0) FROM ledger WHERE at_ms>=? AND at_ms<?",
            arrayOf(fromMs.toString(), toMs.toString())).use { c ->
            while (c.moveToNext()) {
                out += LedgerEntry(
                    c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "",
                    c.getInt(4), c.getDouble(5), c.getInt(6), c.getString(7) ?: "", c.getLong(8),
                    c.getString(9) ?: "", c.getString(10) ?: "", c.getString(11) ?: "",
                    c.getString(12) ?: "PRIMARY", c.getInt(13) == 1)
            }
        }
        return out
    }

    @Synchronized
    override fun upsertArchive(rows: List<ArchiveRow>) {
        val db = writableDatabase
        // The whole batch goes in one transaction, so an exception stores none of it. A code that
        // is already archived is replaced by the new row.
        db.beginTransaction()
        try {
            for (a in rows) db.execSQL(
                "INSERT OR REPLACE INTO archive(code,day,at_ms,phone,offer_name,amount,status,response) VALUES(?,?,?,?,?,?,?,?)",
                arrayOf(a.code, a.day, a.atMs, a.phone, a.offerName, a.amount, a.status, a.response))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    @Synchronized
    override fun deleteArchived(codes: Collection<String>) {
        val db = writableDatabase
        // Each code is removed by its own statement, outside any transaction; codes not in the
        // archive match nothing.
        for (c in codes) db.execSQL("DELETE FROM archive WHERE code=?", arrayOf(c))
    }

    @Synchronized
    override fun archiveAll(): List<ArchiveRow> {
        val out = mutableListOf<ArchiveRow>()
        // Without ORDER BY, rows come back in no guaranteed order, and NULL text becomes an empty
        // string.
        readableDatabase.rawQuery("SELECT code,day,at_ms,phone,offer_name,amount,status,response FROM archive", null).use { c ->
            while (c.moveToNext()) out += ArchiveRow(c.getString(0), c.getString(1) ?: "", c.getLong(2),
                c.getString(3) ?: "", c.getString(4) ?: "", c.getInt(5), c.getString(6) ?: "", c.getString(7) ?: "")
        }
        return out
    }

}
