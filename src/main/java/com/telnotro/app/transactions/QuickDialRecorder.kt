package com.telnotro.app.transactions

import android.content.Context
import com.telnotro.app.data.LocalLedger
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.OfferDto
import com.telnotro.app.utils.TransactionTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local ledger rows for USSD run directly from the quick-dial keypad.
 *
 * Policy:
 *  - A row is written as PENDING when the dial starts, so a dial that crashes
 *    mid-flight does not vanish.
 *  - The outcome is written when the caller hands it over; this object only
 *    writes what it is handed.
 *  - Best-effort: a failed write never breaks a USSD run.
 */
object QuickDialRecorder {

    /** Prefix of quick-dial provider codes. */
    const val PREFIX = "QD"
    /**
     * A bare "QD" is not a quick-dial code; at least one character must follow the prefix.
     */
    fun isQuickDial(code: String?): Boolean =
        code != null && code.startsWith(PREFIX) && code.length > PREFIX.length

    /**
     * Base 36 of the millisecond clock, uppercased; 1_000 ms gives "QDRS". Two codes minted in the
     * same millisecond are equal.
     */
    fun newCode(nowMs: Long = System.currentTimeMillis()): String =
        PREFIX + nowMs.toString(36).uppercase()

    fun rowId(code: String): String = "qd_$code"

    /**
     * Resolve a display name for a quick-dial transaction: prefer the customer
     * name from the synced-transactions cache when a row with the same phone
     * exists; otherwise fall back to the raw number.
     */
    fun displayName(phone: String, cachedJson: String?): String {
        val digits = phone.filter { it.isDigit() }
        // Comparing the last nine digits matches numbers written with and without a leading
        // prefix: "+254712345678" and "0712345678" both give "712345678".
        val tail = digits.takeLast(9)
        val arr = runCatching { JSONArray(cachedJson ?: "[]") }.getOrNull()
        // A number with fewer than nine digits never matches and is returned as given.
        if (arr != null && tail.length == 9) {
            for (i in 0 until arr.length()) {
                val row = arr.optJSONObject(i) ?: continue
                val name = row.optString("customer_name").trim()
                // Skips empty names, the literal "null" and names made only of digits and '+'.
                if (name.isBlank() || name == "null" || name.matches(Regex("^[0-9+]+$"))) continue
                val rowDigits = row.optString("customer_phone").filter { it.isDigit() }
                if (rowDigits.takeLast(9) == tail) return name
            }
        }
        return phone
    }

    /** A freshly started quick-dial ledger row. */
    fun startRow(
        code: String, offer: OfferDto, phone: String,
        nowIso: String, name: String? = null,
    ): JSONObject = JSONObject()
        .put("id", rowId(code))
        .put("provider_code", code)
        .put("payment_type", "QUICK_DIAL")
        .put("amount", offer.price)
        .put("status", "PENDING")
        .put("customer_name", name ?: JSONObject.NULL)
        .put("customer_phone", phone)
        .put("offer_name", offer.name)
        .put("offer_code", offer.code)
        .put("received_at", nowIso)
        .put("ussd_code", offer.executableCode)
        .put("attempt_count", 1)
        .put("response_history", JSONArray())
        .put("retry_status", "RETRY_AVAILABLE")
        .put("read_status", true)

    /** Writes the final state and evidence into [row] and returns it. */
    fun finished(row: JSONObject, state: String, evidence: String): JSONObject {
        // Matching is case-insensitive; any other state is stored as PENDING.
        val normalized = state.uppercase().takeIf {
            it in setOf("SUCCESSFUL", "FAILED", "CANCELLED")
        } ?: "PENDING"
        row.put("status", normalized)
        // Blank evidence changes only the status and keeps any earlier history and failure reason.
        if (evidence.isNotBlank()) {
            // Evidence is capped at 1000 characters and the failure reason at its first 400.
            val clipped = evidence.take(1000)
            // History is replaced by this single entry, not appended to.
            row.put("response_history", JSONArray().put(clipped))
                .put("ussd_response", clipped)
            if (normalized != "SUCCESSFUL") {
                row.put("failure_reason", clipped.take(400))
            }
        }
        return row
    }

    /**
     * The backend list is authoritative, but a quick-dial row minted here may
     * not be in it. Local qd_ rows whose id is missing from the remote list are
     * appended; a remote row with the same id always wins.
     */
    fun keepLocal(remoteJson: String, cachedJson: String?): String {
        // If either side fails to parse, the remote text is returned unchanged.
        val cached = runCatching { JSONArray(cachedJson ?: "[]") }.getOrNull() ?: return remoteJson
        val remote = runCatching { JSONArray(remoteJson) }.getOrNull() ?: return remoteJson
        val ids = (0 until remote.length()).mapNotNull { remote.optJSONObject(it)?.optString("id") }.toSet()
        for (i in 0 until cached.length()) {
            val row = cached.optJSONObject(i) ?: continue
            // Only qd_ rows absent from the remote list are added, after the remote rows; a remote
            // row with the same id is kept instead.
            if (row.optString("id").startsWith("qd_") && !ids.contains(row.optString("id")))
                remote.put(row)
        }
        return remote.toString()
    }

    fun start(context: Context, code: String, offer: OfferDto, phone: String) {
        runCatching {
            val store = LocalStore(context)
            // The name comes from a synced row with the same phone, if any.
            val name = displayName(phone, store.cachedTransactionsJson())
            store.upsertCachedTransaction(
                startRow(code, offer, phone, TransactionTime.toIsoUtc(System.currentTimeMillis()), name)
            )
            TransactionEvents.notifyChanged()
        }
    }

    fun finish(context: Context, code: String, state: String, evidence: String) {
        runCatching {
            val store = LocalStore(context)
            val id = rowId(code)
            // Without a started row for this code, nothing is written and no event fires.
            val existing = store.cachedTransactionRow(id) ?: return
            val row = finished(existing, state, evidence)
            store.upsertCachedTransaction(row)
            // Only a SUCCESSFUL outcome reaches the ledger; failed and cancelled rows stay in the
            // cache only.
            if (row.optString("status") == "SUCCESSFUL") {
                LocalLedger.recordSuccess(
                    context,
                    code,
                    row.optString("customer_phone"),
                    row.optString("offer_name"),
                    row.optInt("amount"),
                )
            }
            TransactionEvents.notifyChanged()
        }
    }
}
