package com.telnotro.app.network

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * One offer from the best-offer chain — either fetched from the backend or an agent-added
 * custom offer. Round-trips to the `offers` JSON shape.
 */
data class ChainOffer(
    val offerId: String,
    val name: String,
    val price: Int,
    val product: String,
    val validity: String,
    val active: Boolean,
    val ussdCode: String,
    val dialingSim: Int,
    val category: String = ALREADY_RECOMMENDED,
) {
    /**
     * Agent-added offers carry a local id marker (empty product/validity, categorized by
     * the agent).
     */
    val custom: Boolean get() = offerId.startsWith(CUSTOM_PREFIX)

    /**
     * Writes the same keys parseList reads. A category other than FAILED comes back as
     * ALREADY_RECOMMENDED after a round trip.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("offer_id", offerId)
        .put("name", name)
        .put("price", price)
        .put("product", product)
        .put("validity", validity)
        .put("active", active)
        .put("ussd_code", ussdCode)
        .put("dialing_sim", dialingSim)
        .put("category", category)

    companion object {
        // Any backend offer_id starting with this prefix would also be treated as custom.
        private const val CUSTOM_PREFIX = "custom:"

        /** Offer categories; any category other than FAILED is parsed as ALREADY_RECOMMENDED. */
        const val ALREADY_RECOMMENDED = "ALREADY_RECOMMENDED"
        const val FAILED = "FAILED"

        // The prefixed random id makes `custom` true. The dialing SIM is always 1, and the
        // category is stored as given, not normalized.
        fun newCustom(
            name: String,
            price: Int,
            ussdCode: String,
            category: String,
            active: Boolean,
        ): ChainOffer = ChainOffer(
            offerId = CUSTOM_PREFIX + UUID.randomUUID(),
            name = name,
            price = price,
            product = "",
            validity = "",
            active = active,
            ussdCode = ussdCode,
            dialingSim = 1,
            category = category,
        )

        /**
         * Parses the `items` array, or failing that the `offers` array, out of a catalogue response.
         */
        fun parseList(json: String?): List<ChainOffer> {
            // Null, empty or malformed JSON yields an empty list; "items" wins over "offers" when
            // both exist.
            val array = runCatching {
                val obj = JSONObject(json.orEmpty())
                obj.optJSONArray("items") ?: obj.optJSONArray("offers")
            }.getOrNull() ?: return emptyList()
            // Entries that are not objects, or whose offer_id is missing or blank, are dropped.
            return (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // A missing active flag counts as true, dialing_sim as 1, and price as 0.
                ChainOffer(
                    offerId = item.optString("offer_id"),
                    name = item.optString("name"),
                    price = item.optInt("price"),
                    product = item.optString("product"),
                    validity = item.optString("validity"),
                    active = item.optBoolean("active", true),
                    ussdCode = item.optString("ussd_code"),
                    dialingSim = item.optInt("dialing_sim", 1),
                    category = if (item.optString("category").equals(FAILED, ignoreCase = true)) {
                        FAILED
                    } else {
                        ALREADY_RECOMMENDED
                    },
                ).takeIf { it.offerId.isNotBlank() }
            }
        }
    }
}
