/*
 * Immutable value pairing an account id with its email address.
 */
package com.telnotro.app.model

data class AccountProfile(
    val id: String,
    val email: String,
)
