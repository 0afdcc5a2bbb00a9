/*
 * Keeps offers in a map keyed by id that preserves insertion order; add checks the fields, and
 * update requires an existing id.
 */
package com.telnotro.app.features

class OfferManager {
    private val offers = linkedMapOf<String, ManagedOffer>()

    fun add(offer: ManagedOffer) {
        require(offer.price > 0)
        require(offer.name.isNotBlank())
        require(offer.product.isNotBlank())

        // Adding an id that already exists replaces that offer but keeps its original position in
        // the order.
        offers[offer.id] = offer
    }

    fun update(offer: ManagedOffer) {
        require(offers.containsKey(offer.id))
        offers[offer.id] = offer
    }

    fun remove(id: String) {
        offers.remove(id)
    }

    /**
     * Returns a new list, so later add or remove calls leave it unchanged.
     */
    fun all(): List<ManagedOffer> = offers.values.toList()
}
