package com.telnotro.app.network

import android.content.Context
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.SwitchEngine
import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.sim.SimLines
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offer API client that makes saving feel instant.
 *
 * A save is written to [OfferCache] the moment it is entered; if the server is
 * reachable the offer is registered there too, otherwise it is queued and pushed
 * later. The operator gets "Offer created successfully" / "Offer updated
 * successfully" on instant saves, or "Saved on this phone. It will update
 * automatically once you are online." when it is queued.
 */
class OffersClient(
    private val baseUrl: String,
    private val sessionToken: String,
    private val cache: OfferCache,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build(),
    /** Optional hook run after the offline cache has been refreshed from the server. */
    private val afterRefresh: () -> Unit = {},
    /**
     * Local automatic-switching rules consulted for offline same-price
     * conflicts. Looked up lazily so a rule edited after this client was built
     * still counts. Defaults to none; the context constructor wires the real
     * [LocalStore] rules in so they are enforced offline too.
     */
    private val rules: () -> List<AutomaticSwitchingRule> = { emptyList() },
) {
    private val jsonType = "application/json".toMediaType()

    /**
     * Convenience constructor that wires the real offline cache to a context, so
     * a client can be built without hand-building a cache.
     */
    constructor(baseUrl: String, sessionToken: String, context: Context) : this(
        baseUrl = baseUrl,
        sessionToken = sessionToken,
        cache = LocalStoreOfferCache(LocalStore(context.applicationContext)),
        afterRefresh = {
            try {
                SwitchEngine.apply(context.applicationContext)
            } catch (_: Exception) {
            }
        },
        rules = {
            try {
                LocalStore(context.applicationContext).loadAutomaticSwitchingRulesLocally()
            } catch (_: Exception) {
                emptyList()
            }
        },
    )

    /** Last human-readable reason an offline/failed action could not be synced. */
    @Volatile var lastError: String? = null
        private set

    private fun bodyOf(offer: OfferDto, withId: Boolean): String = JSONObject().apply {
        if (withId) put("", offer.id)
        put("code", offer.code)
        put("name", offer.name)
        put("price", offer.price)
        put("product", offer.product)
        put("validity", offer.validity)
        put("buy_rule", offer.buyRule)
        put("active", offer.status != "Disabled")
        put("commission", offer.commission)
        put("status", offer.status)
        put("dialing_sim", offer.dialingSim)
    }.toString()

    /** Result of one HTTP attempt, separating a real rejection from a network miss. */
    private sealed class Outcome {
        object Ok : Outcome()
        /** Server is reachable but rejected the offer (fix the form). */
        data class Rejected(val message: String) : Outcome()
        /** Server unreachable / session issue / transient failure worth retrying. */
        data class Transient(val message: String) : Outcome()
    }

    private fun send(request: Request): Outcome = try {
        client.newCall(request).execute().use { r ->
            val status = r.code
            if (r.isSuccessful) return@use Outcome.Ok
            val text = r.body?.string().orEmpty()
            when {
                status == 400 || status == 409 || status == 422 || status == 404 ->
                    Outcome.Rejected(serverDetail(text) ?: "The request could not be completed. Please try again.")
                status == 401 || status == 403 ->
                    Outcome.Transient("Session expired. Log in again to sync.")
                else -> Outcome.Transient(serverDetail(text) ?: "The request could not be completed. Please try again.")
            }
        }
    } catch (_: IOException) {
        Outcome.Transient("Cannot connect right now.")
    }

    private fun serverDetail(text: String?): String? = runCatching {
        JSONObject(text ?: "{}").optString("detail").ifBlank { null }
    }.getOrNull()

    /** Push one offer to the server. */
    private fun push(offer: OfferDto): Outcome {
        val builder = Request.Builder()
            .header("Authorization", "Bearer $sessionToken")
            .header("Content-Type", "application/json")
        val request = when (offer.syncState) {
            "pending_update" -> builder
                .url(baseUrl.trimEnd('/') + "/offers/${offer.id}")
                .put(bodyOf(offer, withId = false).toRequestBody(jsonType))
                .build()
            else -> builder
                .url(baseUrl.trimEnd('/') + "/offers")
                .post(bodyOf(offer, withId = true).toRequestBody(jsonType))
                .build()
        }
        return send(request)
    }

    /** Offline-first read: returns the local cache immediately, without network. */
    fun listLocal(): List<OfferDto> {
        // Heal dirty products already on disk into clean bundle names.
        return cache.load().map { it.copy(product = OfferSync.normalizeProduct(it.product)) }
    }

    /**
     * Pull the server snapshot. Returns null when the server is unreachable so the
     * caller keeps the local cache untouched (never wipes on a network miss).
     */
    private fun fetchServer(): List<OfferDto>? {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/offers")
            .header("Authorization", "Bearer $sessionToken")
            .get().build()
        return try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val text = resp.body?.string().orEmpty()
                val list = ArrayList<OfferDto>()
                val array = JSONArray(text)
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    val status = o.optString("status", "Available")
                    val id = o.getString("")
                    list.add(
                        OfferDto(
                            id = id,
                            code = o.optString("code", ""),
                            name = o.getString("name"),
                            price = o.getInt("price"),
                            product = OfferSync.normalizeProduct(o.optString("product", "Data")),
                            validity = o.optString("validity", "1 day"),
                            buyRule = o.optString("buy_rule", "Manual"),
                            active = o.optBoolean("active", status != "Disabled"),
                            commission = o.optDouble("commission", 0.0),
                            status = status,
                            // Persist the server-stored SIM lane; default to SIM 1.
                            dialingSim = SimLines.normalizeLine(o.optInt("dialing_sim", 1)),
                            syncState = "synced",
                            // Persist the transaction-interception fields from
                            // the server; default to empty when absent or null.
                            ussdPattern = if (o.isNull("ussd_pattern")) "" else o.optString("ussd_pattern", ""),
                            smartOfferId = if (o.isNull("smart_offer_id")) "" else o.optString("smart_offer_id", ""),
                            routeConfig = o.optJSONObject("route_config")?.toString() ?: "",
                        )
                    )
                }
                list
            }
        } catch (_: IOException) {
            null
        } catch (_: Exception) {
            null
        }
    }

    /** Push every queued create/update; stop at the first network failure. */
    @Synchronized
    private fun syncPending() {
        var all = cache.load()
        for (offer in all.filter { OfferSync.isPending(it) }) {
            // A legacy offer has never been registered server-side,
            // so treat it as a pending create rather than a pending update.
            val toSend = if (offer.syncState == "legacy") offer.copy(syncState = "pending_create") else offer
            when (val outcome = push(toSend)) {
                is Outcome.Ok -> {
                    all = all.map {
                        if (it.id == offer.id) it.copy(syncState = "synced") else it
                    }
                }
                is Outcome.Rejected -> lastError = outcome.message
                is Outcome.Transient -> {
                    lastError = outcome.message
                    break
                }
            }
        }
        cache.save(all)
    }

    /**
     * The offer list. Offline-first: queued changes are always pushed, the
     * server snapshot is pulled, and the cache is merged with unsynced local
     * offers so nothing is lost even with no network.
     */
    @Synchronized
    fun list(): List<OfferDto> {
        syncPending()
        syncDeletes()
        val local = cache.load()
        val server = fetchServer()
        if (server == null) {
            // No network: degrade gracefully to the normalised local cache.
            return local.map { it.copy(product = OfferSync.normalizeProduct(it.product)) }
        }
        val deleted = cache.pendingDeletes().toSet()
        val merged = OfferSync.merge(
            server.filterNot { it.id in deleted },
            local.filterNot { it.id in deleted },
        )
        cache.save(merged)
        afterRefresh()
        // Re-load the saved cache and return it with normalised product names.
        return cache.load().map { it.copy(product = OfferSync.normalizeProduct(it.product)) }
    }

    private fun validate(o: OfferDto): String? = when {
        o.name.isBlank() -> "Offer name is required."
        o.code.isBlank() -> "USSD code is required."
        o.price <= 0 -> "Price must be greater than zero."
        else -> null
    }

    /**
     * Save in front of the phone. Instant: the offer is written to the local
     * cache and returned as saved-and-synced when the server is reachable, or
     * saved-and-queued when it is not. Only a real server rejection reports
     * failure.
     */
    @Synchronized
    private fun save(offer: OfferDto, isEdit: Boolean): SaveResult {
        validate(offer)?.let { return SaveResult(false, false, it) }
        lastError = null

        val all = cache.load()
        // Resolve which cached record this save targets, before committing:
        // the one with the same id or, for a create, the one with the same code.
        // If nothing matches, this is a genuine new offer.
        val cached = all.find { it.id == offer.id }
            ?: if (!isEdit) all.find { it.code.trim().equals(offer.code.trim(), ignoreCase = true) } else null
        // Keep the id of the resolved cached record so it is replaced in place.
        val id = cached?.id ?: offer.id
        val newState = when (cached?.syncState) {
            null -> "pending_create"
            "synced" -> "pending_update"
            "seed", "legacy" -> "pending_create"
            else -> cached.syncState
        }
        // Soft same-price rule: if the offer being saved would land on the SAME
        // price as another offer, active or not, that is not its Automatic Switching pair, force it into
        // Disabled state (never overwrite that other offer). Enforced offline too.
        val resolved = offer.copy(id = id)
        val clash = SamePrice.conflict(resolved, all, rules())
        val disableForPrice = clash != null && offer.active &&
            (cached == null || cached.price != offer.price || !cached.active)
        // Normalise the product label and record the new sync state.
        var applied = resolved.copy(product = OfferSync.normalizeProduct(resolved.product), syncState = newState)
        if (disableForPrice) applied = applied.copy(active = false, status = "Disabled")
        val disabledMessage = if (disableForPrice && clash != null) {
            SamePrice.savedDisabledMessage(offer.price, clash.name)
        } else {
            null
        }
        val updated = if (cached != null) {
            all.map { if (it.id == id) applied else it }
        } else {
            listOf(applied) + all
        }
        cache.save(updated)

        return when (val outcome = push(applied)) {
            is Outcome.Ok -> {
                cache.save(updated.map {
                    if (it.id == id) it.copy(syncState = "synced") else it
                })
                SaveResult(
                    true, true,
                    disabledMessage
                        ?: if (isEdit) "Offer updated successfully" else "Offer created successfully",
                )
            }
            is Outcome.Rejected -> {
                // Server is reachable but rejected the offer: roll back, tell the operator.
                cache.save(all)
                lastError = outcome.message
                SaveResult(false, false, outcome.message)
            }
            is Outcome.Transient -> {
                lastError = outcome.message
                SaveResult(
                    true, false,
                    disabledMessage
                        ?: "Saved on this phone. It will update automatically once you are online.",
                )
            }
        }
    }

    /** Create one offer from the Add Offer form (instant feel). */
    fun create(offer: OfferDto): SaveResult = save(offer, isEdit = false)

    /** Update one offer under the given id. */
    fun update(id: String, offer: OfferDto): SaveResult =
        save(offer.copy(id = id), isEdit = true)

    /**
     * Delete one offer. The cache is updated immediately and, when the offer may
     * exist on the server, the deletion is queued for server sync; removing an
     * unsynced offer needs no network at all.
     */
    @Synchronized
    fun delete(id: String, syncNow: Boolean = true): Boolean {
        lastError = null
        val all = cache.load()
        val offer = all.find { it.id == id }
        cache.save(all.filterNot { it.id == id })
        // Only queue a server-side delete if the offer actually existed there.
        val needsServer = offer == null ||
            offer.syncState == "synced" || offer.syncState == "pending_update"
        if (needsServer && id !in cache.pendingDeletes()) {
            cache.savePendingDeletes(cache.pendingDeletes() + id)
        }
        if (needsServer && syncNow) syncDeletes()
        return true
    }

    /** Push queued deletions; returns how many the server accepted. */
    @Synchronized
    fun syncDeletes(): Int {
        var removed = 0
        for (id in cache.pendingDeletes()) {
            val outcome = send(
                Request.Builder()
                    .url(baseUrl.trimEnd('/') + "/offers/$id")
                    .header("Authorization", "Bearer $sessionToken")
                    .delete().build()
            )
            when (outcome) {
                is Outcome.Ok -> {
                    cache.savePendingDeletes(cache.pendingDeletes() - id)
                    removed++
                }
                is Outcome.Rejected -> {
                    // Already gone or not allowed: stop retrying this one.
                    cache.savePendingDeletes(cache.pendingDeletes() - id)
                    lastError = outcome.message
                }
                is Outcome.Transient -> {
                    lastError = outcome.message
                    break
                }
            }
        }
        return removed
    }
}
