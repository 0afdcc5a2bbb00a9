package com.telnotro.app.model

/**
 * Scheduled package renewal for a subscriber.
 */
data class ScheduledRenewal(
    val id: String,
    val customerPhone: String,
    val offerId: String,
    val offerName: String,
    val scheduledDateTime: String,
    val scheduledTimestamp: Long,
    val autoRenew: Boolean,
    val daysCount: Int,
    val status: String,
    val createdAt: Long,
    val lastResult: String?,
)
