package com.telnotro.app.network

import com.telnotro.app.model.AutomaticSwitchingRule

/**
 * Two different offers must not use the same price, except when they are
 * paired in Automatic Switching.
 */
object SamePrice {

    /**
     * The offer (other than [offer] itself) that has the same price and is
     * NOT one of its Automatic Switching pairs, or null. Disabled offers
     * count as well.
     */
    fun conflict(offer: OfferDto, all: List<OfferDto>, rules: List<AutomaticSwitchingRule>): OfferDto? =
        all.firstOrNull { other ->
            other.id != offer.id &&
                other.price == offer.price &&
                !paired(offer.id, other.id, rules)
        }

    /** Active and not in the "Disabled" status. */
    fun isOn(o: OfferDto): Boolean = o.active && !o.status.equals("Disabled", ignoreCase = true)

    /**
     * The offer with [price]: the first one that is on, otherwise the first
     * one at that price, or null if there is none.
     */
    fun atPrice(offers: List<OfferDto>, price: Int): OfferDto? =
        offers.filter { it.price == price }.let { same ->
            same.firstOrNull { isOn(it) } ?: same.firstOrNull()
        }

    /** Whether [a] and [b] are paired in either direction by a switching rule. */
    fun paired(a: String, b: String, rules: List<AutomaticSwitchingRule>): Boolean =
        rules.any {
            (it.primaryOfferId == a && it.fallbackOfferId == b) ||
                (it.primaryOfferId == b && it.fallbackOfferId == a)
        }

    /**
     * Ids of the inactive offers whose price is also used by another,
     * unpaired offer.
     */
    fun waitingIds(all: List<OfferDto>, rules: List<AutomaticSwitchingRule>): Set<String> =
        all.asSequence()
            .filter { !it.active }
            .filter { conflict(it, all, rules) != null }
            .map { it.id }.toSet()

    /** Message shown when a save was kept but disabled because of a price conflict. */
    fun savedDisabledMessage(price: Int, otherName: String): String =
        "Saved, but disabled: KSh $price is already used" +
            (if (otherName.isBlank()) "" else " by $otherName") +
            ". Two offers can share a price only in Automatic Switching, which turns each one on at its own time."
}
