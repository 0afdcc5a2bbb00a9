package com.telnotro.app.engage

import org.json.JSONObject

/**
 * An Engage conversation with one phone. States used by the decision
 * engine: CHOICE, OFFERED, TOPUP, TIME, DONE.
 */
data class EngageSession(
    val id: String,
    val phone: String,
    val offerId: String,
    val offerName: String,
    val cycleKey: String,
    val state: String,
    val createdAt: Long,
    val updatedAt: Long,
    val topupAmount: Int = 0,
    val renewalId: String? = null,
) {
    /**
     * A null renewalId is written as "" so the key is always present. org.json's put with null
     * would remove the key instead.
     */
    fun toJson() = JSONObject()
        .put("id", id).put("phone", phone).put("offerId", offerId)
        .put("offerName", offerName).put("cycleKey", cycleKey)
        .put("state", state).put("createdAt", createdAt).put("updatedAt", updatedAt)
        .put("topupAmount", topupAmount).put("renewalId", renewalId ?: "")
}
