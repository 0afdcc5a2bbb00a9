package com.telnotro.app.data

import android.content.Context
import org.json.JSONArray

/**
 * Process-wide accessor for the SQLite-backed local ledger. Gives the whole app
 * one store + one [Ledger]. Also carries the fail-safe write helper for
 * recording confirmed deliveries.
 */
object LocalLedger {
    @Volatile private var cached: Ledger? = null

    fun of(context: Context): Ledger = cached ?: synchronized(this) {
        cached ?: Ledger(SqliteLedgerStore(context)).also { cached = it }
    }

    /**
     * Record one confirmed delivery into the local ledger. The whole write is
     * guarded so a failure can never disturb the caller; any failure yields false.
     * Offer metadata is resolved: exact id -> name match -> first same-amount -> none.
     */
    fun recordSuccess(
        context: Context,
        code: String,
        phone: String,
        offerName: String,
        amount: Int,
        nowMs: Long = System.currentTimeMillis(),
        offerId: String = "",
        designation: String? = null,   // explicit PRIMARY/FALLBACK; null ⇒ derived from
                                       // the cached transaction row
    ): Boolean = runCatching {
        val store = LocalStore(context)
        val offers = store.cachedOffers()
        // Precedence: a blank offerId skips the id match, and a blank name skips the name match.
        // Among same-priced offers, the first in the cached list wins.
        val offer = offers.firstOrNull { offerId.isNotBlank() && it.id == offerId }
            ?: offers.firstOrNull { offerName.isNotBlank() && it.name.trim().equals(offerName.trim(), ignoreCase = true) }
            ?: offers.firstOrNull { it.price == amount }
        var phoneEff = phone.cleanNull()
        val offerEff = offer?.name ?: offerName.cleanNull()
        // Without an explicit designation, a cached transaction row whose offer name
        // differs from the resolved offer marks the sale FALLBACK; it also fills a
        // missing phone.
        val designationEff = designation ?: run {
            // A missing or unparsable transaction cache gives a null txn, so the phone stays as
            // passed and the designation is PRIMARY.
            val txn = runCatching { JSONArray(store.cachedTransactionsJson() ?: "[]") }.getOrNull()
                ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
                ?.firstOrNull { it.optString("provider_code") == code }
            if (phoneEff.isBlank()) phoneEff = (txn?.optString("customer_phone") ?: "").cleanNull()
            val txnOfferName = (txn?.optString("offer_name") ?: "").cleanNull()
            // FALLBACK only when both names are non-blank and differ after trim, ignoring case;
            // "Daily 1GB" vs "daily 1gb " stays PRIMARY.
            if (txnOfferName.isNotBlank() && offerEff.isNotBlank() &&
                !txnOfferName.trim().equals(offerEff.trim(), ignoreCase = true)) "FALLBACK" else "PRIMARY"
        }
        // The ledger's own result is returned; any exception above becomes false.
        of(context).recordSuccess(
            code = code,
            phone = phoneEff,
            offerName = offerEff,
            category = offer?.product ?: "",
            amount = amount,
            commission = offer?.commission ?: 0.0,
            sim = offer?.dialingSim ?: 1,
            status = "SUCCESSFUL",
            atMs = nowMs,
            offerId = offer?.id ?: offerId,
            designation = designationEff,
        )
    }.getOrDefault(false)   // never let a local-store failure drop the caller's own work

    /** Treats the literal string "null" as empty. */
    private fun String.cleanNull(): String = if (this == "null") "" else this

    /** Best-effort mirror: store whatever the precise sheet showed, now. */
    fun archiveRows(context: Context, rows: List<ArchiveRow>) {
        runCatching { of(context).archive(rows) }   // best-effort; never disturb a caller
    }
}
