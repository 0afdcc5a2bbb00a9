package com.telnotro.app.sms

/**
 * Durable duplicate/replay gate.
 *
 * One atomic check-and-record (claim) per key. Keys are built either from a
 * transaction code or from a hash of the message content. Entries are pruned
 * oldest-first once the store grows past [maxEntries], and entries older than
 * [maxAgeMillis] are dropped at the same time.
 */
class ProcessedSmsLedger(
    private val store: LedgerStore,
    private val maxEntries: Int = 4000,
    private val maxAgeMillis: Long = 120L * 24 * 60 * 60 * 1000,
) {
    /**
     * Checks for pruning every maxEntries/10 claims, capped at 25 and floored at 1 so the modulo
     * never divides by zero. The default of 4000 gives every 25th claim.
     */
    private val PRUNE_EVERY = (maxEntries / 10).coerceIn(1, 25)
    private var claims = 0

    /** True if the key was NOT previously claimed (and is now claimed). */
    @Synchronized
    fun claim(key: String, nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (store.contains(key)) return false
        store.put(key, nowMillis)
        // The counter lives in memory, so it restarts at zero for each new ledger instance.
        if (++claims % PRUNE_EVERY == 0) prune(nowMillis)
        return true
    }

    /** When the key was claimed, or null if never. */
    @Synchronized
    fun claimedAt(key: String): Long? = store.all()[key]

    /** Release a claim so the key can be claimed again. */
    @Synchronized
    fun release(key: String) {
        store.remove(listOf(key))
    }

    @Synchronized
    fun seen(key: String) = store.contains(key)

    private fun prune(now: Long) {
        val all = store.all()
        // Nothing is pruned at or under capacity, including entries older than maxAgeMillis.
        if (all.size <= maxEntries) return
        val byAge = all.entries.sortedBy { it.value }
        // Drops the overshoot plus a tenth of capacity. For example, 4010 entries drop 10 + 400 =
        // 410 and leave 3600, so the next prunes have headroom.
        val dropCount = (all.size - maxEntries) + (maxEntries / 10)
        val drop = byAge.take(dropCount).map { it.key } +
            all.filterValues { now - it > maxAgeMillis }.keys
        store.remove(drop.toSet())
    }

    companion object {
        // Prefixed + normalised so a code can't collide with a content hash or
        // differ by case/whitespace.
        fun txKey(code: String) = "tx:${code.trim().uppercase()}"

        /** Content hash of sender, body and receipt time, plus the body length. */
        fun smsKey(sender: String, body: String, receivedAtMillis: Long): String =
            "sms:${(sender.trim().uppercase() + "|" + body + "|" + receivedAtMillis).hashCode().toString(16)}:${body.length}"
    }
}
