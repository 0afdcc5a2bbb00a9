package com.telnotro.app.data

import com.telnotro.app.network.ChainOffer
import org.json.JSONArray
import java.util.UUID

/**
 * FallbackConfigStore — per-primary fallback-order storage with sync.
 *
 * Persists [FallbackConfig] locally per primary offer, tracks the set of primaries
 * (for offline discovery via `fallback_cfg_index`), and reconciles with the
 * server ([FallbackRemote]) via last-writer-wins on `(version, updatedAtMs)`.
 *
 * Offline-proof guarantee: [save] always persists locally first and bumps the
 * record's version. [sync] ships every pending record to the server, and only
 * marks it synced once the server confirms it.
 * Network failure leaves the pending flag intact for later retry.
 */
class FallbackConfigStore(
    private val kv: KeyValue,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Any()
    private val indexKey = "fallback_cfg_index"

    private fun key(primaryId: String) = "fallback_cfg_$primaryId"

    /** All primaries that have a stored config, oldest-to-newest insertion order. */
    fun primaries(): List<String> = synchronized(lock) {
        // A missing or unparsable index reads as empty.
        val arr = runCatching { JSONArray(kv.get(indexKey) ?: "[]") }.getOrNull()
        arr?.let { a -> List(a.length()) { idx -> a.getString(idx) } } ?: emptyList()
    }

    /** Stored fallback config for [primaryId], or null when none exists. */
    fun load(primaryId: String): FallbackConfig? = synchronized(lock) {
        FallbackConfig.parse(kv.get(key(primaryId)))
    }

    /** Ordered fallback [ChainOffer] list for [primaryId] (empty when no config). */
    fun offers(primaryId: String): List<ChainOffer> = load(primaryId)?.offers ?: emptyList()

    /** All configs whose pending flag is set (awaiting server sync). */
    fun pending(): List<FallbackConfig> = primaries().mapNotNull { load(it) }.filter { it.pending }

    // Callers hold the lock. The primary is added to the index once, keeping insertion order.
    private fun write(c: FallbackConfig) {
        kv.put(key(c.primaryId), c.toJson())
        val idx = primaries()
        if (!idx.contains(c.primaryId)) kv.put(indexKey, JSONArray(idx + c.primaryId).toString())
    }

    /**
     * Persist [offers] as the new ordered fallback config for [primaryId].
     * Bumps version and timestamp. Always succeeds locally.
     * Returns the persisted record (call [sync] to reconcile with the server).
     */
    fun save(primaryId: String, offers: List<ChainOffer>): FallbackConfig = synchronized(lock) {
        val prev = load(primaryId)
        // Drops any entry pointing back at the primary itself and repeated (offerId, category)
        // pairs; the first occurrence keeps its place.
        val cleaned = offers.filter { it.offerId != primaryId }.distinctBy { it.offerId to it.category }
        // syncedVersion is carried over, not raised; only sync or adopt advance it. The timestamp
        // always grows, e.g. prev 1000 and clock 900 give 1001.
        val cfg = FallbackConfig(
            primaryId = primaryId,
            configId = prev?.configId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            version = (prev?.version ?: 0) + 1,
            updatedAtMs = maxOf(clock(), (prev?.updatedAtMs ?: 0L) + 1L),
            offers = cleaned,
            syncedVersion = prev?.syncedVersion ?: 0,
            paused = prev?.paused ?: false,
        )
        write(cfg)
        cfg
    }

    /** Set the paused switch for a primary (bumps version when it changes); null when no config exists. */
    fun setPaused(primaryId: String, paused: Boolean): FallbackConfig? = synchronized(lock) {
        val prev = load(primaryId) ?: return null
        if (prev.paused == paused) return prev
        val bumped = prev.copy(
            version = prev.version + 1,
            updatedAtMs = maxOf(clock(), prev.updatedAtMs + 1L),
            paused = paused,
        )
        write(bumped)
        bumped
    }

    /** True when the paused switch is on for [primaryId]. */
    fun isPaused(primaryId: String): Boolean = load(primaryId)?.paused == true

    /** Adopt [r] (server-newer) as the local config and mark synced. */
    private fun adopt(primaryId: String, r: RemoteFallbacks): FallbackConfig {
        // The paused switch is local only: the current local value is kept, not taken from the
        // server.
        val cfg = FallbackConfig(
            primaryId = primaryId,
            configId = r.configId,
            version = r.version,
            updatedAtMs = r.updatedAtMs,
            offers = r.offers.filter { it.offerId != primaryId }.distinctBy { it.offerId to it.category },
            syncedVersion = r.version,
            paused = isPaused(primaryId),
        )
        write(cfg)
        return cfg
    }

    /**
     * Sync every pending config with the server. Returns the number successfully
     * reconciled (shipped OR adopted-from-server). Stops the loop on the first
     * failure (other pending records keep their flag intact for the next cycle).
     */
    fun sync(remote: FallbackRemote): Int {
        var n = 0
        for (cfg in pending()) {
            val r = try {
                // A paused config ships empty lists, while the local offers are kept.
                val mainIds = if (cfg.paused) emptyList() else cfg.offers
                    .filter { !it.custom && it.category == "ALREADY_RECOMMENDED" }
                    .map { it.offerId }
                val fullItems = if (cfg.paused) emptyList() else cfg.offers
                remote.putFull(cfg.primaryId, mainIds, cfg.version, cfg.configId, cfg.updatedAtMs, fullItems)
            } catch (_: Exception) {
                // Stops at the first failure and returns the count so far; the rest keep their
                // pending flag.
                return n
            }
            // The server call runs outside the lock, so the record may have been edited meanwhile;
            // each branch rechecks the local version before marking it synced.
            synchronized(lock) {
                // Skipped when the config is no longer stored.
                val local = load(cfg.primaryId) ?: return@synchronized
                val serverNewer = r.version > local.version ||
                    (r.version == local.version && r.updatedAtMs > local.updatedAtMs)
                when {
                    // A save made during the call raised the version, so that newer edit stays
                    // unsynced.
                    r.applied && local.version == cfg.version -> {
                        write(local.copy(syncedVersion = cfg.version))
                        n++
                    }
                    !r.applied && serverNewer && local.version == cfg.version -> {
                        adopt(cfg.primaryId, r)
                        n++
                    }
                    !r.applied && r.version == local.version && r.updatedAtMs == local.updatedAtMs -> {
                        // Idempotent confirmation — server has this exact config.
                        write(local.copy(syncedVersion = local.version))
                        n++
                    }
                    else -> Unit
                }
            }
        }
        return n
    }

    /**
     * Refresh one primary from the server. Adopts the server version when it
     * is newer and the local copy has no unsynced edits. Keeps the local
     * config untouched on failure.
     */
    fun refresh(primaryId: String, remote: FallbackRemote): FallbackConfig? {
        // On failure, returns whatever is stored locally.
        val r = try { remote.get(primaryId) } catch (_: Exception) { return load(primaryId) }
        synchronized(lock) {
            val local = load(primaryId)
            if (local != null && local.pending) return local  // never overwrite unsynced edits
            // When there is no local copy and the server list is empty, nothing is stored.
            if (local == null && r.offers.isEmpty()) return null
            val serverNewer = local == null ||
                r.version > local.version ||
                (r.version == local.version && r.updatedAtMs > local.updatedAtMs)
            if (serverNewer) return adopt(primaryId, r)
            return local
        }
    }
}
