/*
 * Holds one offer the chain tried and converts it to and from JSON with snake_case keys. fromJson
 * reads with opt getters, so missing keys give "" or 0.
 */
package com.telnotro.app.execution

import org.json.JSONObject

/** One offer the chain tried, with its state and evidence. */
data class ChainAttempt(
    val offerId: String,
    val state: String,
    val evidence: String,
    val name: String = "",
    val price: Int = 0,
) {
    /**
     * Evidence is cut to 4000 characters, so a round trip through JSON can shorten it.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("offer_id", offerId)
        .put("state", state)
        .put("evidence", evidence.take(4000))
        .put("name", name)
        .put("price", price)

    companion object {
        fun fromJson(o: JSONObject): ChainAttempt = ChainAttempt(
            offerId = o.optString("offer_id"),
            state = o.optString("state"),
            evidence = o.optString("evidence"),
            name = o.optString("name"),
            price = o.optInt("price"),
        )
    }
}
