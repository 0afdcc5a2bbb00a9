/*
 * Per-offer settings keyed by offerId, where every other field has a default, so building one
 * needs only the id.
 */
package com.telnotro.app.model

data class OfferSettings(
    val offerId: String,
    val autoReschedule: Boolean = false,
    val ussdTimeoutSec: Int = 30,
    val autoRetry: Boolean = true,
    val retryIntervalMin: Int = 1,
    val numberOfRetries: Int = 3,
    val autoRetryConnectionProblems: Boolean = true,
    val strictMode: Boolean = false,
    val actionConfig: String = "None"
)
