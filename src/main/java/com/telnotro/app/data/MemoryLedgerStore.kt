/*
 * Keeps ledger entries, archive rows and buyer first-seen times in insertion-ordered maps,
 * standing in for the ledger store without Android.
 */
package com.telnotro.app.data

import java.util.LinkedHashMap

/** In-memory LedgerStore (no Android). */
class MemoryLedgerStore : LedgerStore {
    val entries = LinkedHashMap<String, LedgerEntry>()
    val archive = LinkedHashMap<String, ArchiveRow>()
    val buyers = LinkedHashMap<String, Long>()

    /**
     * Only the first entry for a code is kept, and false reports a duplicate.
     */
    override fun insertIfAbsent(e: LedgerEntry): Boolean =
        if (entries.containsKey(e.code)) false else { entries[e.code] = e; true }

    /**
     * Half-open range, so an entry at exactly toMs is excluded.
     */
    override fun ledgerBetween(fromMs: Long, toMs: Long): List<LedgerEntry> =
        entries.values.filter { it.atMs in fromMs until toMs }

    override fun upsertArchive(rows: List<ArchiveRow>) { rows.forEach { archive[it.code] = it } }
    override fun archiveAll(): List<ArchiveRow> = archive.values.toList()
    override fun deleteArchived(codes: Collection<String>) { codes.forEach { archive.remove(it) } }

    override fun noteBuyer(key: String, name: String, offerName: String, atMs: Long) {
        // Keeps the earliest time per key; name and offerName are dropped.
        buyers[key] = minOf(buyers[key] ?: Long.MAX_VALUE, atMs)
    }
    override fun buyersFirstSeen(): Map<String, Long> = buyers.toMap()
}
