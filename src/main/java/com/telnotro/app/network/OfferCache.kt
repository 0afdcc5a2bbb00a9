package com.telnotro.app.network

/**
 * Persistence boundary for the cached offer list and its pending deletes.
 */
interface OfferCache {
    fun load(): List<OfferDto>
    fun save(offers: List<OfferDto>)
    /**
     * These defaults make pending deletes optional: none are reported, and saves are dropped.
     */
    fun pendingDeletes(): List<String> = emptyList()
    fun savePendingDeletes(ids: List<String>) {}
}
