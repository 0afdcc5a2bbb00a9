package com.telnotro.app.network

/**
 * How an offer relates to the backend. Merging a server refresh keeps local
 * writes that the server does not have yet.
 */
object OfferSync {
    /** Confirmed by the backend. */
    const val SYNCED = "synced"

    /** Created on this phone; not yet confirmed by the backend. */
    const val PENDING_CREATE = "pending_create"

    /** Edited on this phone; not yet confirmed by the backend. */
    const val PENDING_UPDATE = "pending_update"

    /** Saved before states existed. Protected like a pending write, except
     *  for the built-in offer ids. */
    const val LEGACY = "legacy"

    /** Built-in first-run offer. */
    const val SEED = "seed"

    /** Maps product aliases to canonical names; unknown values are returned trimmed. */
    fun normalizeProduct(raw: String?): String = when ((raw ?: "").trim().lowercase()) {
        "minutes", "minute", "mins", "min", "calls", "voice" -> "Minutes"
        "sms", "messages", "text" -> "SMS"
        "data", "bundles", "internet" -> "Data"
        else -> (raw ?: "").trim()
    }

    /** Filter for the Buy tabs: 1 = Data, 2 = Minutes, 3 = SMS; any other tab returns all offers. */
    fun forTab(offers: List<OfferDto>, tab: Int): List<OfferDto> = when (tab) {
        1 -> offers.filter { normalizeProduct(it.product) == "Data" }
        2 -> offers.filter { normalizeProduct(it.product) == "Minutes" }
        3 -> offers.filter { normalizeProduct(it.product) == "SMS" }
        else -> offers
    }

    /** Editing a synced row makes it pending; any other state is kept. */
    fun markEdited(state: String): String =
        if (state == SYNCED) PENDING_UPDATE else state

    /** Must be re-sent before the row returns to SYNCED. Legacy rows with a
     *  built-in id are not pending. */
    fun isPending(o: OfferDto): Boolean = when (o.syncState) {
        PENDING_CREATE, PENDING_UPDATE -> true
        // Legacy rows with the built-in ids d1, m1 and s1 are not protected, so a refresh drops
        // them or replaces them with the server copy.
        LEGACY -> o.id !in setOf("d1", "m1", "s1")
        else -> false
    }

    /**
     * Reconcile a successful server refresh without forgetting unsynced work.
     *
     * Rules, in order, for every server row:
     *  1. A server row that this phone has edited (PENDING_UPDATE) keeps the
     *     local copy.
     *  2. Any other server row wins and is marked SYNCED.
     *  3. Pending local rows survive when the server does not have them: by id,
     *     and, unless they are pending updates, also by code, so the same offer
     *     is not shown twice.
     */
    fun merge(server: List<OfferDto>, local: List<OfferDto>): List<OfferDto> {
        val serverIds = server.map { it.id }.toSet()
        // Codes match after trimming and lowercasing, so a pending create coded " *100# " is
        // dropped when the server has "*100#".
        val serverCodes = server.map { it.code.trim().lowercase() }.toSet()
        val localById = local.associateBy { it.id }

        // A pending row whose id the server also has is left out here; the server mapping below
        // decides which copy survives.
        val preserved = local.filter { o ->
            isPending(o) &&
                o.id !in serverIds &&
                (o.syncState == PENDING_UPDATE ||
                    o.code.trim().lowercase() !in serverCodes)
        }
        // A local pending create or legacy row with an id the server has is replaced by the server
        // row.
        val backend = server.map { s ->
            val mine = localById[s.id]
            // Rule 1: our edit of a row the server also has. Rule 2: server wins.
            if (mine != null && isPending(mine) && mine.syncState == PENDING_UPDATE) mine
            else s.copy(syncState = SYNCED)
        }
        // First occurrence wins; never duplicate ids.
        val byId = (preserved + backend).distinctBy { it.id }
        // Every row's product is normalized, e.g. "mins" becomes "Minutes", so forTab finds it.
        return byId.map { it.copy(product = normalizeProduct(it.product)) }
    }
}
