/*
 * Keeps an in-memory offer list seeded with seven entries, hands it out as copies and updates it
 * by id.
 */
package com.telnotro.app.core

import com.telnotro.app.model.Offer

class OfferCatalog {
    private val offers = mutableListOf(
        Offer("DATA20", "250MB", 20, "250MB", "24 Hours", "BUY ONCE PER DAY"),
        Offer("DATA47", "400MB", 47, "400MB", "7 Days", "BUY ONCE PER DAY"),
        Offer("DATA55", "1GB", 55, "1GB", "Till Midnight", "BUY ONCE PER DAY"),
        Offer("DATA99", "1.5GB", 99, "1.5GB", "24 Hours", "BUY ONCE PER DAY"),
        Offer("MIN22", "45 Minutes", 22, "45 Minutes", "3 Hours", "BUY MANY TIMES"),
        Offer("MIN52", "50 Minutes", 52, "50 Minutes", "Till Midnight", "BUY MANY TIMES"),
        Offer("MIN251", "200 Minutes", 251, "200 Minutes", "7 Days", "BUY MANY TIMES"),
    )

    fun all(): List<Offer> = offers.toList()
    /**
     * Returns the first offer with exactly that price, or null when none matches.
     */
    fun findByPrice(price: Int): Offer? = offers.firstOrNull { it.price == price }
    fun upsert(offer: Offer) {
        // Drops any entry with the same id first, so ids stay unique; the new offer is added at
        // the end.
        offers.removeAll { it.id == offer.id }
        offers.add(offer)
    }
}
