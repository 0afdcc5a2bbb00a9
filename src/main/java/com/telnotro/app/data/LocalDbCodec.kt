package com.telnotro.app.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object LocalDbCodec {
    /** Map a JSON array of offer objects into (id, json) DB rows. Pure/testable. */
    fun offersToRows(arrJson: String): List<Pair<String, String>> =
        rows(arrJson) { it.optString("id") }

    /** Map a JSON array of transaction objects into (provider_code, json) rows,
     *  deduped by provider_code (first wins).
     *  Falls back to the row's `id` when provider_code is blank so two
     *  such rows do not collapse into one. */
    fun transactionsToRows(arrJson: String): List<Pair<String, String>> =
        rows(arrJson) { it.optString("provider_code").ifBlank { it.optString("id") } }
            .distinctBy { it.first }
    /** Turn DB json rows back into a JSON array string; unparsable rows are skipped. */
    fun toArray(rows: List<String>): String =
        JSONArray().apply { rows.forEach { runCatching { put(JSONObject(it)) } } }.toString()

    private fun rows(arrJson: String, key: (JSONObject) -> String): List<Pair<String, String>> {
        // Input that is not a JSON array yields no rows instead of throwing.
        val a = runCatching { JSONArray(arrJson) }.getOrNull() ?: return emptyList()
        // Elements that are not objects are dropped; an object without the key field gets an
        // empty-string key.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            key(it) to it.toString()
        }
    }

    /** One-time additive migration from the legacy key-value blobs. Skipped once
     *  marked; existing DB data is never overwritten, and the legacy keys are
     *  cleared after the migration is marked. */
    @Throws(JSONException::class)
    fun migrate(db: LocalDb, legacy: (String) -> String?, clearLegacy: (String) -> Unit) {
        // Once this marker is set, the legacy blobs are never read again.
        if (db.metaGet("migrated_v1") == "1") return
        // Imports only when no offers were ever stored (null); a stored empty list still blocks
        // the import.
        legacy("cached_offers_v2")?.let { a ->
            if (a.isNotBlank() && db.loadOffers() == null) db.replaceOffers(offersToRows(a))
        }
        legacy("cached_transactions_list")?.let { a ->
            if (a.isNotBlank() && db.loadTransactions() == null) db.replaceTransactions(transactionsToRows(a))
        }
        // Pending deletes are merged with the DB's, not replaced. A getString failure throws
        // before the marker is set, so the migration reruns.
        legacy("pending_offer_deletes")?.let { a ->
            runCatching { JSONArray(a) }.getOrNull()?.let { arr ->
                db.setOfferDeletes((db.offerDeletes() +
                    (0 until arr.length()).map { arr.getString(it) }).distinct())
            }
        }
        legacy("pending_txn_deletes")?.let { a ->
            if (db.kvGet("pending_txn_deletes") == null) db.kvPut("pending_txn_deletes", a)
        }
        // Marking before clearing means a failure while clearing never repeats the import.
        db.metaPut("migrated_v1", "1")
        listOf("cached_offers_v2", "cached_transactions_list", "pending_offer_deletes", "pending_txn_deletes")
            .forEach { clearLegacy(it) }
    }
}
