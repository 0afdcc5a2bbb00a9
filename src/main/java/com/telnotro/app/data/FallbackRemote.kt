package com.telnotro.app.data

import com.telnotro.app.network.ChainOffer
import org.json.JSONException
import java.io.IOException

/**
 * FallbackRemote — client interface to the server-side fallback configs.
 */
interface FallbackRemote {
    /** GET the current fallback config for [primaryId]. */
    @Throws(IOException::class)
    fun get(primaryId: String): RemoteFallbacks

    /**
     * PUT a new ordered list of main offer ids for [primaryId].
     * Returns [RemoteFallbacks] carrying `applied` to indicate whether the
     * server accepted this write.
     *
     * Throws [IOException] on network failure.
     */
    @Throws(IOException::class, JSONException::class)
    fun put(
        primaryId: String,
        offerIds: List<String>,
        version: Int,
        configId: String,
        updatedAtMs: Long,
    ): RemoteFallbacks

    /**
     * PUT offerIds plus per-item metadata. Default delegates to [put] without items.
     */
    @Throws(IOException::class, JSONException::class)
    fun putFull(
        primaryId: String,
        offerIds: List<String>,
        version: Int,
        configId: String,
        updatedAtMs: Long,
        items: List<ChainOffer>,
    ): RemoteFallbacks = put(primaryId, offerIds, version, configId, updatedAtMs)
}
