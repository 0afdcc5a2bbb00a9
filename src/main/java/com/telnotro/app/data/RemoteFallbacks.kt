package com.telnotro.app.data

import com.telnotro.app.network.ChainOffer

/**
 * The synced offer catalogue, together with the version and config id it came
 * from and when it was last updated.
 */
data class RemoteFallbacks(
    val offers: List<ChainOffer>,
    val version: Int,
    val configId: String,
    val updatedAtMs: Long,
    /** Whether this catalogue has been applied; true unless stated otherwise. */
    val applied: Boolean = true,
)
