/*
 * Holds one transaction row for the live list; being a data class, its copy lets the local
 * overlays replace status and response history while keeping every other field.
 */
package com.telnotro.app.network

/**
 * Fields with defaults may be omitted when building a row; the overlays compare status
 * case-insensitively, so "pending" and "PENDING" count as the same open state.
 */
data class LiveTransactionDto(
    val id: String,
    val providerCode: String,
    val paymentType: String,
    val amount: Int,
    val status: String,
    val customerName: String?,
    val customerPhone: String?,
    val offerName: String?,
    val offerCode: String? = null,
    val receivedAt: String?,
    val arrivedAt: String? = null,
    val ussdCode: String? = null,
    val failureReason: String? = null,
    val attemptCount: Int = 1,
    val responseHistory: List<String> = emptyList(),
    val mpesaMessage: String? = null,
    val scheduledTime: String? = null,
    val retryStatus: String = "RETRY_AVAILABLE",
    val readStatus: Boolean = false,
    val finalOfferName: String? = null,
    val finalOfferPrice: Int? = null,
    val chainAttempts: List<ChainAttemptDto> = emptyList(),
    val ussdPattern: String? = null,
)
