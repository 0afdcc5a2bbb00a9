package com.telnotro.app.transactions

import android.content.Context
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.SamePrice
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fills in offer names on cached transactions that were saved without a
 * matched offer, by matching their amount against the active offers.
 */
object TransactionOfferMatcher {

    /**
     * Assign cached unmatched or pending transactions to the first active
     * offer whose price equals the amount and for which same-price matching
     * is on. The cache is only rewritten when something changed.
     */
    fun reconcile(context: Context) {
        val store = LocalStore(context)
        val offers = store.cachedOffers().filter { it.active }
        if (offers.isEmpty()) return
        // A missing or blank cache means there is nothing to match.
        val raw = store.cachedTransactionsJson() ?: return
        if (raw.isBlank()) return
        try {
            val array = JSONArray(raw)
            var changed = false
            val updated = JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val name = item.optString("offer_name", "")
                val status = item.optString("status", "")
                val isPending = status.equals("UNMATCHED", ignoreCase = true) ||
                    status.equals("PENDING", ignoreCase = true)
                // optString yields the literal "null" for a JSON null, so that string counts as no
                // name.
                if ((name.isBlank() || name == "null" || name == "Unmatched" ||
                        name == "UNMATCHED") && isPending
                ) {
                    // A missing amount reads as 0, so such rows can only match a zero-price offer.
                    val amount = item.optInt("amount", 0)
                    // The first match in cached offer order wins when several offers share a
                    // price.
                    val offer = offers.firstOrNull {
                        it.price == amount && SamePrice.isOn(it)
                    }
                    if (offer != null) {
                        item.put("offer_name", offer.name)
                        changed = true
                    }
                }
                // Every item is copied, so the rewrite never drops rows.
                updated.put(item)
            }
            // Skipping the write leaves the cache untouched when no row matched.
            if (changed) {
                store.saveCachedTransactions(updated.toString())
            }
        } catch (_: Throwable) {
            // leave cache untouched
        }
    }
}
