/*
 * Turns a JSON reply into a page of top-up sessions. parse reads the root's flag and counts, and a
 * local helper builds the watching and history lists of TopupSession. Absent or mistyped fields
 * fall back to defaults instead of failing, so only text that is not a JSON object makes parsing
 * throw.
 */
package com.telnotro.app.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * watchingCount and completedCount are taken as sent, so they need not match the sizes of watching
 * and history.
 */
data class TopupPage(
    val enabled: Boolean,
    val watchingCount: Int,
    val completedCount: Int,
    val watching: List<TopupSession>,
    val history: List<TopupSession>,
) {
    companion object {
        /**
         * Only the JSONObject constructor can throw; each later read uses opt or isNull, so absent
         * keys yield 0, an empty string, an empty list or null.
         */
        fun parse(json: String): TopupPage {
            val root = JSONObject(json)

            // Both lists go through this helper, so watching and history entries are parsed the
            // same way. A missing key or a non-array value gives an empty list.
            fun list(key: String): List<TopupSession> {
                val array = root.optJSONArray(key) ?: return emptyList()
                // mapNotNull drops entries that are not objects, so for [{...}, 5] the result
                // holds one session. Inside, blank text and the literal text null both become
                // Kotlin null for the optional strings.
                return (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let { item ->
                        TopupSession(
                            id = item.optString("id"),
                            reference = item.optString("reference"),
                            phone = item.optString("phone"),
                            originalAmount = item.optInt("original_amount"),
                            offerId = item.optString("offer_id").takeIf { it.isNotBlank() && it != "null" },
                            offerName = item.optString("offer_name").takeIf { it.isNotBlank() && it != "null" },
                            offerPrice = if (item.isNull("offer_price")) null else item.optInt("offer_price"),
                            status = item.optString("status"),
                            statusLabel = item.optString("status_label"),
                            combined = item.optInt("combined_amount"),
                            excess = item.optInt("excess_amount"),
                            remaining = if (item.isNull("remaining")) null else item.optInt("remaining"),
                            topupAmount = item.optInt("topup_amount"),
                            topupReferences = item.optJSONArray("topup_references")?.let { refs ->
                                (0 until refs.length()).map { refIndex -> refs.optString(refIndex) }
                            }.orEmpty(),
                            receivedAt = item.optString("received_at").takeIf { it.isNotBlank() && it != "null" },
                            completedAt = item.optString("completed_at").takeIf { it.isNotBlank() && it != "null" },
                            response = item.optString("delivery_response").takeIf { it.isNotBlank() && it != "null" },
                        )
                    }
                }
            }

            // A reply without enabled reads as false.
            return TopupPage(
                enabled = root.optBoolean("enabled"),
                watchingCount = root.optInt("watching_count"),
                completedCount = root.optInt("completed_count"),
                watching = list("watching"),
                history = list("history"),
            )
        }
    }
}
