/*
 * Implements OfferCache by passing each call straight to LocalStore, adding no caching or
 * transformation of its own.
 */
package com.telnotro.app.network

import com.telnotro.app.data.LocalStore

/**
 * [OfferCache] backed by [LocalStore].
 */
class LocalStoreOfferCache(private val store: LocalStore) : OfferCache {
    override fun load(): List<OfferDto> = store.cachedOffers()

    override fun save(offers: List<OfferDto>) = store.saveCachedOffers(offers)

    /**
     * Replaces the interface's empty-list default with the deletes held in the store.
     */
    override fun pendingDeletes(): List<String> = store.pendingOfferDeletes()

    override fun savePendingDeletes(ids: List<String>) = store.savePendingOfferDeletes(ids)
}
