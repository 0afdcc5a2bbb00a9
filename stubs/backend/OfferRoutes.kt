/*
 * Offers for the backend stand-in (see BackendStandIn.kt): the account's offers (OffersClient,
 * id under the blank key ""), Smart Offers from the master catalogue (SmartOffersClient),
 * automatic switching rules (AutomaticOfferSwitchingClient, which sends and reads the rule's
 * "" key) and the USSD chain with its per-offer fallback lists and their versions
 * (UssdChainClient, FallbackConfigStore through UssdChainClient.asRemote).
 */
package stubs.backend

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object OfferRoutes {
    private val offerKeys = listOf("code", "name", "price", "product", "validity", "buy_rule", "active",
        "commission", "status", "dialing_sim", "ussd_pattern", "smart_offer_id", "route_config")

    private fun validate(o: JSONObject) {
        if (o.optString("name").isBlank()) throw Fail(422, "Offer name is required.")
        if (o.optString("code").isBlank()) throw Fail(422, "USSD code is required.")
        if (o.optInt("price") <= 0) throw Fail(422, "Price must be greater than zero.")
    }

    private fun write(target: JSONObject, body: JSONObject) {
        for (k in offerKeys) if (body.has(k)) target.put(k, body.get(k))
        if (!target.has("status")) target.put("status", if (target.optBoolean("active", true)) "Available" else "Disabled")
        if (!target.has("active")) target.put("active", target.optString("status") != "Disabled")
    }

    /** The offer as a chain/fallback item (the keys ChainOffer.parseList reads). */
    private fun chainItem(o: JSONObject) = JSONObject().put("offer_id", o.optString("")).put("name", o.optString("name"))
        .put("price", o.optInt("price")).put("product", o.optString("product")).put("validity", o.optString("validity"))
        .put("active", o.optBoolean("active", true)).put("ussd_code", o.optString("ussd_pattern").ifBlank { o.optString("code") })
        .put("dialing_sim", o.optInt("dialing_sim", 1)).put("category", "ALREADY_RECOMMENDED")

    private fun itemsFor(user: User, ids: List<String>): JSONArray =
        JSONArray(ids.map { id -> chainItem(user.offers[id] ?: throw Fail(422, "Unknown offer: $id")) })

    private fun chainReply(user: User) = ok(JSONObject().put("offers", itemsFor(user, user.chain.filter { it in user.offers })))

    private fun fallbackReply(user: User, primaryId: String, applied: Boolean = true): Reply {
        val f = user.fallbacks[primaryId]
            ?: JSONObject().put("items", JSONArray()).put("version", 0).put("config_id", "").put("updated_at_ms", 0L)
        return ok(f.copy().put("applied", applied))
    }

    /** Another active offer of the account at [price], other than [selfId]. */
    private fun samePrice(user: User, price: Int, selfId: String?): JSONObject? =
        user.offers.values.firstOrNull { it.optString("") != selfId && it.optBoolean("active", true) && it.optInt("price") == price }

    /** Sets a Smart Offer's price; a clash with another active offer leaves it disabled, waiting for switching. */
    private fun priceSmart(user: User, offer: JSONObject, price: Int): JSONObject {
        if (price <= 0) throw Fail(422, "Price must be greater than zero.")
        offer.put("price", price)
        val clash = samePrice(user, price, offer.optString(""))
        if (clash != null) offer.put("active", false).put("status", "Disabled")
        else offer.put("active", true).put("status", "Available")
        return JSONObject().put("selling_price", price).put("waiting_for_switching", clash != null).apply {
            clash?.let { put("same_price_as", it.optString("name")) }
        }
    }

    private fun smartOf(user: User, masterId: String): JSONObject? =
        user.offers.values.firstOrNull { it.optString("smart_offer_id") == masterId }

    val routes = listOf(
        Route("GET", "/offers") { s, c -> ok(JSONArray(c.user(s).offers.values.map { it.copy() })) },
        // A create carries its id under ""; sending it again updates the same offer.
        Route("POST", "/offers") { s, c ->
            val user = c.user(s)
            validate(c.body)
            val id = c.str("").ifBlank { UUID.randomUUID().toString() }
            val offer = user.offers.getOrPut(id) { JSONObject().put("", id) }
            write(offer, c.body)
            ok(offer.copy())
        },
        Route("PUT", "/offers/{id}") { s, c ->
            val user = c.user(s)
            val offer = user.offers[c.params[0]] ?: throw Fail(404, "This offer does not exist.")
            validate(c.body)
            write(offer, c.body)
            ok(offer.copy())
        },
        Route("DELETE", "/offers/{id}") { s, c ->
            val user = c.user(s)
            val id = c.params[0]
            user.offers.remove(id) ?: throw Fail(404, "This offer does not exist.")
            user.chain = user.chain - id
            user.fallbacks.remove(id)
            ok()
        },

        Route("GET", "/smart-offers") { s, c ->
            val user = c.user(s)
            ok(JSONArray(s.smartOffers.values.map { m ->
                val mine = smartOf(user, m.optString("master_offer_id"))
                m.copy().put("selling_price", mine?.optInt("price") ?: m.optInt("default_price")).put("downloaded", mine != null)
            }))
        },
        Route("POST", "/smart-offers/{id}/download") { s, c ->
            val user = c.user(s)
            val master = s.smartOffers[c.params[0]] ?: throw Fail(404, "This Smart Offer does not exist.")
            if (smartOf(user, c.params[0]) != null) throw Fail(409, "This Smart Offer is already in your offers.")
            val id = UUID.randomUUID().toString()
            val offer = JSONObject().put("", id).put("code", master.optString("code")).put("name", master.optString("name"))
                .put("product", master.optString("product")).put("validity", master.optString("validity"))
                .put("buy_rule", master.optString("buy_rule")).put("commission", 0.0).put("dialing_sim", 1)
                .put("smart_offer_id", c.params[0]).put("ussd_pattern", master.optString("ussd_pattern"))
                .apply { master.optJSONObject("route_config")?.let { put("route_config", it) } }
            val saved = priceSmart(user, offer, c.body.optInt("selling_price", master.optInt("default_price")))
            user.offers[id] = offer
            ok(saved)
        },
        Route("PATCH", "/smart-offers/{id}/price") { s, c ->
            val user = c.user(s)
            val offer = smartOf(user, c.params[0]) ?: throw Fail(404, "Download this Smart Offer first.")
            ok(priceSmart(user, offer, c.body.optInt("selling_price")))
        },
        // Brings the account's copy up to date with the master offer, keeping its selling price.
        Route("POST", "/smart-offers/{id}/sync") { s, c ->
            val user = c.user(s)
            val master = s.smartOffers[c.params[0]] ?: throw Fail(404, "This Smart Offer does not exist.")
            val offer = smartOf(user, c.params[0]) ?: throw Fail(404, "Download this Smart Offer first.")
            for (k in listOf("code", "name", "product", "validity", "buy_rule", "ussd_pattern")) offer.put(k, master.optString(k))
            offer.remove("route_config")
            master.optJSONObject("route_config")?.let { offer.put("route_config", it) }
            ok(JSONObject().put("selling_price", offer.optInt("price")).put("waiting_for_switching", false))
        },

        Route("GET", "/automatic-offer-switching") { s, c -> ok(JSONArray(c.user(s).rules.values.map { it.copy() })) },
        // The rule is keyed by its "" value, as the client sends it; a rule without one gets a new key.
        Route("POST", "/automatic-offer-switching") { s, c ->
            val user = c.user(s)
            if (c.str("rule_name").isBlank()) throw Fail(422, "Rule name is required.")
            val key = c.str("").ifBlank { UUID.randomUUID().toString() }
            val rule = c.body.copy().put("", key)
            if (!rule.has("created_at")) rule.put("created_at", user.rules[key]?.optLong("created_at") ?: System.currentTimeMillis())
            user.rules[key] = rule
            ok(rule.copy())
        },
        Route("DELETE", "/automatic-offer-switching/{id}") { s, c ->
            c.user(s).rules.remove(c.params[0]) ?: throw Fail(404, "This rule does not exist.")
            ok()
        },

        Route("GET", "/ussd-chain") { s, c -> chainReply(c.user(s)) },
        Route("PUT", "/ussd-chain") { s, c ->
            val user = c.user(s)
            val ids = c.body.optJSONArray("offer_ids")?.strings() ?: throw Fail(422, "offer_ids is required.")
            itemsFor(user, ids)
            user.chain = ids.distinct()
            chainReply(user)
        },
        Route("GET", "/ussd-chain/offers/{id}") { s, c -> fallbackReply(c.account(s), c.params[0]) },
        // Last writer wins on (version, updated_at_ms); a stale write answers applied=false with what is stored.
        Route("PUT", "/ussd-chain/offers/{id}") { s, c ->
            val user = c.account(s)
            val primary = c.params[0]
            val stored = user.fallbacks[primary]
            val ids = c.body.optJSONArray("offer_ids")?.strings() ?: throw Fail(422, "offer_ids is required.")
            val sentItems = c.body.optJSONArray("items")?.objects().orEmpty()
            val items = if (sentItems.isNotEmpty()) JSONArray(sentItems) else itemsFor(user, ids.filter { it != primary })
            val version: Int
            val updatedAt: Long
            if (c.body.has("version")) {
                version = c.body.optInt("version")
                updatedAt = c.body.optLong("updated_at_ms")
                val sv = stored?.optInt("version") ?: 0
                val su = stored?.optLong("updated_at_ms") ?: 0L
                if (version < sv || (version == sv && updatedAt <= su)) return@Route fallbackReply(user, primary, applied = false)
            } else {
                version = (stored?.optInt("version") ?: 0) + 1
                updatedAt = System.currentTimeMillis()
            }
            val configId = c.str("config_id").ifBlank { stored?.optString("config_id")?.ifBlank { null } ?: UUID.randomUUID().toString() }
            user.fallbacks[primary] = JSONObject().put("items", items).put("offer_ids", JSONArray(ids))
                .put("version", version).put("config_id", configId).put("updated_at_ms", updatedAt)
            fallbackReply(user, primary)
        },
        Route("GET", "/execution-device/chain") { s, c -> chainReply(c.device(s).user) },
        Route("GET", "/execution-device/fallbacks") { s, c ->
            fallbackReply(c.device(s).user, c.query["offer_id"] ?: throw Fail(422, "offer_id is required."))
        },
    )
}
