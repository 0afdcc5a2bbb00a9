/*
 * Holds the owner's fallback-chain settings and converts them to and from a flat JSON object whose
 * offers array holds each ChainOffer's own JSON. toJson writes every field. parse needs a JSON
 * object with a non-blank primary_id and returns null otherwise, while every other field falls
 * back to its opt default, such as version 0 or paused false.
 */
package com.telnotro.app.data

import com.telnotro.app.network.ChainOffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The owner's fallback-chain setup, serializable to and from JSON.
 */
data class FallbackConfig(
    val primaryId: String,
    val configId: String,
    val version: Int,
    val updatedAtMs: Long,
    val offers: List<ChainOffer>,
    val syncedVersion: Int,
    /** Whether the owner turned the chain off. */
    val paused: Boolean = false,
) {
    /**
     * True only while version exceeds syncedVersion: version 3 with synced 2 is pending, and equal
     * versions are not.
     */
    val pending: Boolean get() = version > syncedVersion

    fun toJson(): String = JSONObject()
        .put("primary_id", primaryId)
        .put("config_id", configId)
        .put("version", version)
        .put("updated_at_ms", updatedAtMs)
        .put("synced_version", syncedVersion)
        .put("paused", paused)
        .put("offers", JSONArray(offers.map { it.toJson() }))
        .toString()

    companion object {
        /** Null on blank/garbage or a missing primary id. */
        fun parse(json: String?): FallbackConfig? {
            val root = runCatching { JSONObject(json.orEmpty()) }.getOrNull() ?: return null
            val primaryId = root.optString("primary_id").takeIf { it.isNotBlank() } ?: return null
            // The offers come from ChainOffer.parseList applied to the whole raw string, not to
            // root's offers array.
            return FallbackConfig(
                primaryId = primaryId,
                configId = root.optString("config_id"),
                version = root.optInt("version"),
                updatedAtMs = root.optLong("updated_at_ms"),
                offers = ChainOffer.parseList(json),
                syncedVersion = root.optInt("synced_version"),
                paused = root.optBoolean("paused", false),
            )
        }
    }
}
