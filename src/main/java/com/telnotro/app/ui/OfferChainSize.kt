package com.telnotro.app.ui

import com.telnotro.app.data.FallbackConfigStore
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.UssdChainClient

/**
 * Number of offers in [dto]'s refreshed fallback config, or null when there is no config,
 * no offers, or the refresh fails.
 */
internal suspend fun offerChainSize(
    store: FallbackConfigStore,
    dto: OfferDto,
    client: UssdChainClient,
): Int? =
    runCatching { store.refresh(dto.id, client.asRemote())?.offers?.size }.getOrNull()
