package com.telnotro.app.data

import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.TopupPage
import com.telnotro.app.network.TopupSession
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Device-local partial-payment reconciliation: a payment below an offer's
 * price opens a session keyed by phone, later top-ups from the same phone
 * are added to it, and once the balance covers the offer it is handed to
 * the worker. Sessions are kept as JSON in [KeyValue].
 */
class LocalAutoTopup(
    private val kv: KeyValue,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Serialises access to the stored sessions. */
    private val lock = Any()

    private val key = "local_topups"

    // An absent value reads as disabled.
    fun enabled(): Boolean = kv.get("local_topup_enabled") == "1"

    /** A toggle has been flipped locally and is not yet confirmed. */
    fun enabledPending(): Boolean = kv.get("local_topup_enabled_pending") == "1"

    /** Stores the switch value and whether it still awaits confirmation. */
    fun setEnabled(on: Boolean, pending: Boolean) {
        kv.put("local_topup_enabled", if (on) "1" else "0")
        kv.put("local_topup_enabled_pending", if (pending) "1" else "0")
    }

    /**
     * A value from elsewhere settles the switch only when no local change is
     * still pending.
     */
    fun adoptEnabled(on: Boolean) {
        // Ignored while a local change is pending, so a stale value can't undo the user's toggle.
        if (!enabledPending()) kv.put("local_topup_enabled", if (on) "1" else "0")
    }

    // A missing or unparsable store reads as empty; the next save overwrites it.
    private fun all(): JSONArray = runCatching {
        JSONArray(kv.get(key) ?: "[]")
    }.getOrDefault(JSONArray())

    private fun save(a: JSONArray) {
        kv.put(key, a.toString())
    }

    private fun objs(arr: JSONArray): List<JSONObject> =
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

    private fun payments(s: JSONObject): List<JSONObject> =
        objs(s.getJSONArray("payments"))

    private fun combined(s: JSONObject): Int =
        payments(s).sumOf { it.optInt("amount") }

    private fun settle(s: JSONObject) {
        val combined = combined(s)
        s.put("combined", combined)
        // With no offer price the session never settles.
        val price = if (s.isNull("offer_price")) null else s.optInt("offer_price")
        // Balance reached -> hand to the worker; an excess is fine, a shortfall isn't.
        if (price != null && combined >= price && s.optString("status") in OPEN) {
            s.put("status", "TOPUP_RECEIVED")
            s.put("excess", combined - price)
            s.put("topup_received_at", clock())
        }
    }

    private fun expire(a: JSONArray) {
        val now = clock()
        for (s in objs(a)) {
            if (s.optString("status") in OPEN && s.optLong("expires_at") < now) {
                s.put("status", "EXPIRED")
                s.put("completed_at", now)
            }
        }
    }

    /**
     * Nearest-higher-price policy: the cheapest active offer that still
     * exceeds what was paid. Exactly one → auto-match; several at that price
     * → ask the customer (null offer); none → no match.
     */
    private fun chooseNearest(offers: List<OfferDto>, amount: Int): Pair<OfferDto?, Boolean> {
        // Strictly greater: a payment equal to a price opens no session. Offers 50, 100, 100 and a
        // payment of 70 give two at 100, so the customer is asked; a payment of 40 auto-matches
        // 50.
        val higher = offers.filter { it.active && it.price > amount }.sortedBy { it.price }
        if (higher.isEmpty()) return null to false
        val nearest = higher.filter { it.price == higher.first().price }
        return (if (nearest.size == 1) nearest.first() else null) to true
    }

    /**
     * A collection hit the paybill. Returns the reference of the session it
     * belongs to, or null when it doesn't start or join one.
     *
     * `serverOpen` lets a collection join a session the server still holds
     * open for the same phone when none is open locally.
     */
    fun consider(
        offers: List<OfferDto>,
        code: String,
        amount: Int,
        phone: String?,
        serverOpen: List<TopupSession> = emptyList(),
    ): String? = synchronized(lock) {
        val pk = phoneKey(phone)
        if (pk.isEmpty() || amount <= 0 || code.isBlank()) return null
        val a = all()
        // Expire first so a session past its 24 h can't be joined by this collection.
        expire(a)
        val all = objs(a)

        // Idempotent: the same payment code must never count twice.
        all.firstOrNull { s ->
            payments(s).any { it.optString("code").equals(code, ignoreCase = true) }
        }?.let { return it.optString("reference") }

        // Takes the first open session for the phone; a phone is expected to have at most one.
        var open = all.firstOrNull {
            it.optString("phone_key") == pk && it.optString("status") in OPEN
        }
        if (open == null) {
            // Only when nothing is open locally. The copy gets a fresh local expiry, not the
            // server's, and keeps the server's reference so later results match it.
            serverOpen.firstOrNull { phoneKey(it.phone) == pk && it.status in OPEN }?.let { s ->
                // The server's session already counts its original payment and listed top-ups.
                if (code.equals(s.reference, true) || s.topupReferences.any { it.equals(code, true) }) return s.reference
                open = JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("reference", s.reference)
                    .put("phone", s.phone)
                    .put("phone_key", pk)
                    .put("original_amount", s.originalAmount)
                    .put("offer_id", s.offerId ?: JSONObject.NULL)
                    .put("offer_name", s.offerName ?: JSONObject.NULL)
                    .put("offer_price", s.offerPrice ?: JSONObject.NULL)
                    .put("status", s.status)
                    .put("combined", s.combined)
                    .put("excess", 0)
                    .put("created_at", clock())
                    .put("expires_at", clock() + EXPIRY_MS)
                    // Seed the ORIGINAL and any top-up we already know about,
                    // so this collection adds to the session's payments
                    // instead of replacing them with a single entry.
                    .put(
                        "payments",
                        JSONArray()
                            .put(JSONObject().put("code", s.reference).put("amount", s.originalAmount).put("role", "ORIGINAL"))
                            .also { p ->
                                if (s.topupAmount > 0) {
                                    // The "server-" prefix marks a synthetic entry: it counts in
                                    // topupAmount but is filtered out of topupCodes.
                                    p.put(JSONObject().put("code", "server-${s.reference}").put("amount", s.topupAmount).put("role", "TOPUP"))
                                }
                            },
                    )
                a.put(open)
            }
        }
        if (open != null) {
            // `open` is a var captured by the lambda above, so Kotlin can't smart-cast it.
            val s = open!!
            s.getJSONArray("payments").put(
                JSONObject().put("code", code).put("amount", amount).put("role", "TOPUP"),
            )
            settle(s)
            save(a)
            return s.optString("reference")
        }

        // The switch only gates opening new sessions; joining an open one above works while
        // disabled.
        if (!enabled()) return null
        val (offer, matched) = chooseNearest(offers, amount)
        // No active offer above the amount means no session; several at the nearest price give a
        // null offer and UNMATCHED_PAYMENT until chooseOffer().
        if (!matched) return null
        val s = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("reference", code)
            .put("phone", phone)
            .put("phone_key", pk)
            .put("original_amount", amount)
            .put("offer_id", offer?.id ?: JSONObject.NULL)
            .put("offer_name", offer?.name ?: JSONObject.NULL)
            .put("offer_price", offer?.price ?: JSONObject.NULL)
            .put("status", if (offer != null) "AWAITING_TOPUP" else "UNMATCHED_PAYMENT")
            .put("combined", amount)
            .put("excess", 0)
            .put("created_at", clock())
            .put("expires_at", clock() + EXPIRY_MS)
            .put(
                "payments",
                JSONArray().put(JSONObject().put("code", code).put("amount", amount).put("role", "ORIGINAL")),
            )
        a.put(s)
        save(a)
        // The first payment's code becomes the session reference.
        return code
    }

    /** Customer picked an offer from the shortlist in the app. */
    fun chooseOffer(id: String, offer: OfferDto): Boolean = synchronized(lock) {
        val a = all()
        val s = objs(a).firstOrNull { it.optString("id") == id } ?: return false
        // The chosen offer must be active and above the original payment; settle() may move the
        // session straight to TOPUP_RECEIVED if the balance already covers it.
        if (s.optString("status") !in OPEN || offer.price <= s.optInt("original_amount") || !offer.active) {
            return false
        }
        s.put("offer_id", offer.id)
            .put("offer_name", offer.name)
            .put("offer_price", offer.price)
            .put("status", "AWAITING_TOPUP")
        settle(s)
        save(a)
        return true
    }

    /** Customer cancelled before the offer was executed. */
    fun cancel(id: String): Boolean = synchronized(lock) {
        val a = all()
        val s = objs(a).firstOrNull { it.optString("id") == id } ?: return false
        // Cancelling is allowed until the worker claims it; PROCESSING and final states are
        // refused.
        if (s.optString("status") !in OPEN + "TOPUP_RECEIVED") return false
        s.put("status", "CANCELLED").put("completed_at", clock())
        save(a)
        return true
    }

    data class Ready(val id: String, val code: String, val phone: String, val offerId: String)

    /** Worker pickup: claim everything that has been paid-for and priced. */
    fun claimReady(): List<Ready> = synchronized(lock) {
        val a = all()
        val out = mutableListOf<Ready>()
        /**
         * Re-checks the balance against the price rather than trusting the status alone.
         */
        for (s in objs(a).filter {
            it.optString("status") == "TOPUP_RECEIVED" && !it.isNull("offer_id") &&
                combined(it) >= it.optInt("offer_price")
        }) {
            // Marking PROCESSING keeps the next claim from handing the same session out twice.
            s.put("status", "PROCESSING")
            out.add(
                Ready(
                    id = s.optString("id"),
                    code = s.optString("reference"),
                    phone = s.optString("phone"),
                    offerId = s.optString("offer_id"),
                ),
            )
        }
        /**
         * Writes only when something was claimed.
         */
        if (out.isNotEmpty()) save(a)
        out
    }

    /** Records the terminal state of an executed offer. */
    fun onResult(code: String, state: String, evidence: String) {
        synchronized(lock) {
            val a = all()
            // Only a PROCESSING session accepts a result, so a repeated result for a finished
            // session is ignored.
            val s = objs(a).firstOrNull {
                it.optString("reference").equals(code, ignoreCase = true) &&
                    it.optString("status") == "PROCESSING"
            } ?: return
            // Unknown states return early and leave the session PROCESSING; CANCELLED is recorded
            // as FAILED.
            val to = when (state) {
                "SUCCESSFUL" -> "SUCCESSFUL"
                "FAILED", "CANCELLED" -> "FAILED"
                else -> return
            }
            // Stored response is capped at 600 characters.
            s.put("status", to).put("completed_at", clock()).put("response", evidence.take(600))
            save(a)
        }
    }

    /** The terminal outcome and response for one reference, or null if it hasn't finished. */
    fun finished(code: String): Pair<String, String>? = synchronized(lock) {
        objs(all())
            .firstOrNull {
                it.optString("reference").equals(code, ignoreCase = true) &&
                    it.optString("status") in setOf("SUCCESSFUL", "FAILED")
            }
            ?.let {
                (if (it.optString("status") == "SUCCESSFUL") "SUCCESSFUL" else "FAILED") to
                    it.optString("response")
            }
    }

    /**
     * Drops local sessions the server already lists. Rows still PROCESSING
     * here are kept, and so is a local SUCCESSFUL or FAILED result while the
     * server hasn't closed that session yet.
     */
    fun forgetKnown(server: List<TopupSession>) {
        synchronized(lock) {
            // An empty server list leaves the store untouched.
            if (server.isEmpty()) return
            val byRef = server.associateBy { it.reference.uppercase() }
            val a = all()
            val kept = JSONArray()
            objs(a).forEach { s ->
                val ref = s.optString("reference").uppercase()
                val theirs = byRef[ref]
                val stuck = s.optString("status") == "PROCESSING"
                val forget = when {
                    theirs == null -> false
                    stuck -> false
                    s.optString("status") in setOf("SUCCESSFUL", "FAILED") -> theirs.status in FINAL
                    else -> true
                }
                if (!forget) kept.put(s)
            }
            // Writes only when something was dropped.
            if (kept.length() != a.length()) save(kept)
        }
    }

    private fun toSession(s: JSONObject): TopupSession {
        // TOPUP entries include the seeded "server-" one.
        val top = payments(s).filter { it.optString("role") == "TOPUP" }
        val price = if (s.isNull("offer_price")) null else s.optInt("offer_price")
        val combined = combined(s)
        return TopupSession(
            id = s.optString("id"),
            reference = s.optString("reference"),
            phone = s.optString("phone"),
            originalAmount = s.optInt("original_amount"),
            offerId = if (s.isNull("offer_id")) null else s.optString("offer_id").ifBlank { null },
            offerName = if (s.isNull("offer_name")) null else s.optString("offer_name").ifBlank { null },
            offerPrice = price,
            status = s.optString("status"),
            statusLabel = LABELS[s.optString("status")] ?: s.optString("status"),
            combined = combined,
            excess = s.optInt("excess"),
            remaining = price?.let { (it - combined).coerceAtLeast(0) },
            topupAmount = top.sumOf { it.optInt("amount") },
            topupReferences = top.map { it.optString("code") }.filterNot { it.startsWith("server-") },
            receivedAt = s.optLong("created_at").takeIf { it > 0 }?.let { java.time.Instant.ofEpochMilli(it).toString() },
            completedAt = s.optLong("completed_at").takeIf { it > 0 }?.let { java.time.Instant.ofEpochMilli(it).toString() },
            response = s.optString("response").ifBlank { null },
        )
    }

    fun sessions(): List<TopupSession> = synchronized(lock) {
        val a = all()
        // Reading persists expiries, so every call writes the store.
        expire(a) // housekeeping happens on read
        save(a)
        // Sessions are appended, so reversing lists newest first.
        objs(a).reversed().map(::toSession)
    }

    /** Local sessions the server doesn't list, folded onto the server page. */
    fun page(server: TopupPage?): TopupPage {
        val local = sessions()
        val servRefs = if (server != null)
            (server.watching + server.history).map { it.reference.uppercase() }.toHashSet()
        else
            emptySet()
        // A reference the server lists, compared case-insensitively, shows the server's copy, not
        // the local one.
        val mine = local.filter { it.reference.uppercase() !in servRefs }
        val active = mine.filter { it.status !in FINAL } + (server?.watching ?: emptyList())
        val done = mine.filter { it.status in FINAL } + (server?.history ?: emptyList())
        val completed = mine.count { it.status == "SUCCESSFUL" } + (server?.completedCount ?: 0)
        // The server's switch value wins when a page is given.
        return TopupPage(server?.enabled ?: enabled(), active.size, completed, active, done)
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val EXPIRY_MS = 24 * 60 * 60 * 1000L
        val OPEN = setOf("UNMATCHED_PAYMENT", "AWAITING_TOPUP")
        val FINAL = setOf("SUCCESSFUL", "FAILED", "EXPIRED", "CANCELLED")

        private val LABELS = mapOf(
            "UNMATCHED_PAYMENT" to "Unmatched Payment",
            "AWAITING_TOPUP" to "Awaiting Top-Up",
            "TOPUP_RECEIVED" to "Top-Up Received",
            "PROCESSING" to "Processing Offer",
            "SUCCESSFUL" to "Successful",
            "FAILED" to "Failed",
            "EXPIRED" to "Expired",
            "CANCELLED" to "Cancelled",
        )

        fun phoneKey(p: String?): String {
            val digits = (p ?: "").filter { it.isDigit() }
            // Keeps the last nine digits, so "+254 712 345 678" and "0712345678" both give
            // "712345678"; fewer than nine digits gives "", which consider() rejects.
            return if (digits.length < 9) "" else digits.takeLast(9)
        }
    }
}
