/*
 * Provides one shared per-offer function, exposed as INSTANCE, that returns null for every offer.
 */
package com.telnotro.app.ui

import com.telnotro.app.network.SmartOfferDto

class SmartOffersKeyDefault : Function1<SmartOfferDto, Void?> {
    override fun invoke(offer: SmartOfferDto): Void? = null

    companion object {
        @JvmField
        val INSTANCE = SmartOffersKeyDefault()
    }
}
