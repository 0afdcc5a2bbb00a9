package com.telnotro.app.engage

import org.json.JSONArray
import org.json.JSONException

/**
 * Engagement sessions, persisted as a JSON list.
 */
object EngageSessions {
    /** A session is live for 24h after it was last touched. */
    const val TTL_MILLIS: Long = 24L * 60 * 60 * 1000

    /**
     * Null, blank or malformed input gives an empty list, and non-object entries are skipped.
     * Missing strings read as empty and missing times as 0.
     */
    fun parse(json: String?): List<EngageSession> {
        if (json.isNullOrBlank()) return emptyList()
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<EngageSession>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing "state" defaults to DONE, so that entry is never live. A blank renewalId
            // is stored as null.
            out += EngageSession(
                id = o.optString("id"),
                phone = o.optString("phone"),
                offerId = o.optString("offerId"),
                offerName = o.optString("offerName"),
                cycleKey = o.optString("cycleKey"),
                state = o.optString("state", EngageState.DONE),
                createdAt = o.optLong("createdAt"),
                updatedAt = o.optLong("updatedAt"),
                topupAmount = o.optInt("topupAmount"),
                renewalId = o.optString("renewalId").ifBlank { null },
            )
        }
        return out
    }

    /**
     * Throws JSONException if a session cannot be serialized.
     */
    @Throws(JSONException::class)
    fun toJson(list: List<EngageSession>): String =
        JSONArray(list.map { it.toJson() }).toString()

    /** A session is live once it is touched within [TTL_MILLIS] and not terminal. */
    fun isLive(s: EngageSession, now: Long): Boolean =
        s.state != EngageState.DONE && now - s.updatedAt <= TTL_MILLIS

    /** The newest live session for [phone], or null. */
    fun forPhone(list: List<EngageSession>, phone: String, now: Long): EngageSession? =
        list.filter { it.phone == phone && isLive(it, now) }.maxByOrNull { it.updatedAt }

    /** Drop sessions older than 7 days by `updatedAt`. */
    fun prune(list: List<EngageSession>, now: Long): List<EngageSession> {
        // 7 days is 604,800,000 ms. A session with updatedAt in the future is kept because the
        // difference is negative.
        val week = 7L * 24 * 60 * 60 * 1000
        return list.filter { now - it.updatedAt <= week }
    }

    /** Replace the session with the same id, keeping at most one per id. */
    fun replace(list: List<EngageSession>, s: EngageSession): List<EngageSession> =
        list.filterNot { it.id == s.id } + s
}
