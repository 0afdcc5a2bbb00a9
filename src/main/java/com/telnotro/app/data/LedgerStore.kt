package com.telnotro.app.data

/**
 * Persistence ops on the local ledger. Kept as a narrow interface so [Ledger] stays pure and
 * unit-testable.
 */
interface LedgerStore {
    /** Idempotent insert keyed by code. Returns true only when a row was newly stored. */
    fun insertIfAbsent(e: LedgerEntry): Boolean
    /** Ledger entries with atMs between [fromMs] and [toMs]. */
    fun ledgerBetween(fromMs: Long, toMs: Long): List<LedgerEntry>
    /** First-seen buyer memory: key → (name, first offer, firstSeenMs). */
    fun noteBuyer(key: String, name: String, offerName: String, atMs: Long)
    /**
     * Maps buyer key to first-seen ms. Ledger only tests key membership.
     */
    fun buyersFirstSeen(): Map<String, Long>
    /** Archive upsert; successful-only enforcement is Ledger's, not the store's. */
    fun upsertArchive(rows: List<ArchiveRow>)
    /**
     * Ledger reads the whole archive here to purge, clear and search.
     */
    fun archiveAll(): List<ArchiveRow>
    fun deleteArchived(codes: Collection<String>)
}
