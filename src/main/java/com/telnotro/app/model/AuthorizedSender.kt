/*
 * Describes one permitted sender by id, name and phone; enabled defaults to true.
 */
package com.telnotro.app.model

data class AuthorizedSender(
    val id: String,
    val name: String,
    val phone: String,
    val enabled: Boolean = true,
)
