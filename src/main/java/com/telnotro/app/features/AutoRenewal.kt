/*
 * Describes a scheduled renewal of one offer for a phone at hour:minute, active by default.
 */
package com.telnotro.app.features

data class AutoRenewal(
    val id: String,
    val customerPhone: String,
    val offerId: String,
    val hour: Int,
    val minute: Int,
    val frequency: String,
    val active: Boolean = true
)
