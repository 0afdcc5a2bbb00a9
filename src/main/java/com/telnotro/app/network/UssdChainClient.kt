/*
 * Reads and writes the server's USSD chain and its per-primary fallback chains over blocking
 * OkHttp calls, keeping a local copy in LocalStore when one is given. Every request is built from
 * base(), so the same auth headers go on each call. fetch, save, fetchFallbacks and saveFallbacks
 * each throw IllegalStateException on a non-2xx response before touching the store; otherwise they
 * cache the raw body and parse it with ChainOffer.parseList. cached and cachedFallbacks read only
 * that stored copy and make no network call. asRemote exposes the fallback endpoints together with
 * version metadata and does not write to the store.
 */
package com.telnotro.app.network

import com.telnotro.app.data.FallbackRemote
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.RemoteFallbacks
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin client for the server's USSD chain (`GET/PUT {base}/ussd-chain`).
 * Auth is the account session via the Authorization header, or the device
 * token via `X-Device-Token` when no session is set.
 *
 * Every successful load/save is cached through [store], so [cached] returns
 * the last chain the server actually accepted.
 */
class UssdChainClient(
    private val baseUrl: String,
    private val sessionToken: String? = null,
    private val deviceToken: String? = null,
    private val store: LocalStore? = null,
    private val client: OkHttpClient = OkHttpClient(),
) {
    private val jsonType = "application/json".toMediaType()

    /**
     * Adds each header whose token is non-null, so when both tokens are set a request carries both
     * Authorization and X-Device-Token.
     */
    private fun base(): Request.Builder = Request.Builder().apply {
        sessionToken?.let { header("Authorization", "Bearer $it") }
        deviceToken?.let { header("X-Device-Token", it) }
    }

    fun fetch(): List<ChainOffer> {
        val path = if (sessionToken != null) "/ussd-chain" else "/execution-device/chain"
        client.newCall(base().url("${baseUrl.trimEnd('/')}$path").get().build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("Could not load the chain. Please try again.")
            }
            // A missing body becomes an empty string rather than null, so saveUssdChain and
            // parseList always receive a String.
            val body = resp.body?.string().orEmpty()
            // Server is the source of truth — refresh the local last-good copy.
            store?.saveUssdChain(body)
            return ChainOffer.parseList(body)
        }
    }

    /**
     * Replaces the whole chain with offerIds in list order by sending {"offer_ids":[...]}; the
     * list returned is parsed from the server's reply, not taken from offerIds.
     */
    fun save(offerIds: List<String>): List<ChainOffer> {
        val json = JSONObject().put("offer_ids", JSONArray(offerIds)).toString()
        client.newCall(
            base().url("${baseUrl.trimEnd('/')}/ussd-chain").put(json.toRequestBody(jsonType)).build()
        ).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // The error text is the server's detail field when the body parses as JSON and
                // detail is non-blank; for example {"detail":"Unknown offer"} yields that text,
                // while an empty body or {} falls back to the generic message.
                throw IllegalStateException(
                    runCatching { JSONObject(body).optString("detail") }.getOrNull()
                        ?.ifBlank { null } ?: "Could not save the chain. Please try again."
                )
            }
            // Remember what the server accepted.
            store?.saveUssdChain(body)
            return ChainOffer.parseList(body)
        }
    }

    /** Fallback chains are primary-specific: offer id -> ordered backups. */
    fun fetchFallbacks(primaryOfferId: String): List<ChainOffer> {
        // The session path puts the primary id in the URL path, while the device path passes it as
        // the offer_id query parameter.
        val path = if (sessionToken != null)
            "/ussd-chain/offers/$primaryOfferId"
        else
            "/execution-device/fallbacks?offer_id=$primaryOfferId"
        client.newCall(base().url("${baseUrl.trimEnd('/')}$path").get().build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("Could not load the fallback offers. Please try again.")
            }
            val body = resp.body?.string().orEmpty()
            // The cache is keyed by primary offer id, so each primary's fallbacks are stored
            // separately.
            store?.saveFallbacks(primaryOfferId, body)
            return ChainOffer.parseList(body)
        }
    }

    /**
     * Unlike fetchFallbacks, this always PUTs to the session-style path, whichever token is set.
     */
    fun saveFallbacks(primaryOfferId: String, offerIds: List<String>): List<ChainOffer> {
        val json = JSONObject().put("offer_ids", JSONArray(offerIds)).toString()
        client.newCall(
            base().url("${baseUrl.trimEnd('/')}/ussd-chain/offers/$primaryOfferId")
                .put(json.toRequestBody(jsonType)).build()
        ).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw IllegalStateException(
                    runCatching { JSONObject(body).optString("detail") }.getOrNull()
                        ?.ifBlank { null } ?: "Could not save the fallback offers. Please try again."
                )
            }
            store?.saveFallbacks(primaryOfferId, body)
            return ChainOffer.parseList(body)
        }
    }

    /** Parses a fallback response into its offers plus version metadata; unparsable bodies get defaults. */
    private fun remoteOf(body: String): RemoteFallbacks {
        // A body that is not a JSON object gives an empty object here, so the result has version
        // 0, config_id "", updated_at_ms 0 and applied true, while parseList still receives the
        // raw body.
        val meta = runCatching { JSONObject(body) }.getOrNull() ?: JSONObject()
        return RemoteFallbacks(
            offers = ChainOffer.parseList(body),
            version = meta.optInt("version", 0),
            configId = meta.optString("config_id", ""),
            updatedAtMs = meta.optLong("updated_at_ms", 0L),
            applied = meta.optBoolean("applied", true),
        )
    }

    /**
     * The returned object shares this client's tokens and OkHttpClient, always uses the
     * /ussd-chain/offers path, and never writes to store, unlike fetchFallbacks and saveFallbacks.
     */
    fun asRemote(): FallbackRemote = object : FallbackRemote {
        override fun get(primaryId: String): RemoteFallbacks {
            val request = base()
                .url("${baseUrl.trimEnd('/')}/ussd-chain/offers/$primaryId").get().build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw IllegalStateException("Could not load the fallback offers. Please try again.")
                }
                val body = resp.body?.string().orEmpty()
                return remoteOf(body)
            }
        }

        // Delegates to putFull with no items, so the request carries an empty items array.
        override fun put(
            primaryId: String,
            offerIds: List<String>,
            version: Int,
            configId: String,
            updatedAtMs: Long,
        ): RemoteFallbacks = putFull(primaryId, offerIds, version, configId, updatedAtMs, emptyList())

        override fun putFull(
            primaryId: String,
            offerIds: List<String>,
            version: Int,
            configId: String,
            updatedAtMs: Long,
            items: List<ChainOffer>,
        ): RemoteFallbacks {
            // Sends the caller's version, config_id and updated_at_ms alongside the ids, plus each
            // item serialised by ChainOffer.toJson; the metadata in the reply is read back through
            // remoteOf.
            val json = JSONObject().put("offer_ids", JSONArray(offerIds))
                .put("version", version)
                .put("config_id", configId)
                .put("updated_at_ms", updatedAtMs)
                .put("items", JSONArray(items.map { it.toJson() }))
                .toString()
            val request = base()
                .url("${baseUrl.trimEnd('/')}/ussd-chain/offers/$primaryId")
                .put(json.toRequestBody(jsonType)).build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw IllegalStateException("Could not save the fallback offers. Please try again.")
                }
                val body = resp.body?.string().orEmpty()
                return remoteOf(body)
            }
        }
    }

    /** Cached fallback chain for a primary offer, or empty if none saved yet. */
    fun cachedFallbacks(primaryOfferId: String): List<ChainOffer> =
        ChainOffer.parseList(store?.cachedFallbacks(primaryOfferId))

    /** The last chain the server accepted, parsed from the local copy. */
    fun cached(): List<ChainOffer> =
        ChainOffer.parseList(store?.cachedUssdChain())
}
