/*
 * Turns a usage JSON body into a UsageSummary, reading today's totals and the record list with
 * defaults for missing fields, and maps token source codes to display labels.
 */
package com.telnotro.app.network

import org.json.JSONObject

object UsageParser {

    fun parse(body: String): UsageSummary {
        val root = JSONObject(body)
        val today = root.optJSONObject("today")
        val recordsJson = root.optJSONArray("records")
        // A missing records array gives an empty list; an entry that is not an object throws
        // JSONException.
        val records = buildList {
            val count = recordsJson?.length() ?: 0
            for (i in 0 until count) {
                val row = recordsJson!!.getJSONObject(i)
                add(UsageRecord(
                    orderId = row.optString("order_id"),
                    offerName = row.optString("offer_name", "").ifBlank { "Offer" },
                    amount = row.optInt("amount", 0),
                    tokensUsed = row.optInt("tokens_used", 0),
                    tokenSource = row.optString("token_source", "NONE"),
                    createdAt = row.optString("created_at")
                ))
            }
        }

        return UsageSummary(
            airtimeUsedToday = today?.optInt("airtime_used", 0) ?: 0,
            tokensUsedToday = today?.optInt("tokens_used", 0) ?: 0,
            ordersToday = today?.optInt("orders", 0) ?: 0,
            records = records
        )
    }

    /**
     * Any other source, including NONE, gets the No token left label.
     */
    fun sourceLabel(source: String): String = when (source) {
        "MONTHLY_PLAN", "DAILY_PLAN" -> "Unlimited plan"
        "CREDIT" -> "1 token"
        else -> "No token left"
    }
}
