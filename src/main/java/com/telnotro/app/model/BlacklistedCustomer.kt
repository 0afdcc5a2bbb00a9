/*
 * Plain data for one listed phone number, with an optional name and reason.
 */
package com.telnotro.app.model

data class BlacklistedCustomer(
    val id: String,
    val phone: String,
    val name: String? = null,
    val reason: String? = null
)
