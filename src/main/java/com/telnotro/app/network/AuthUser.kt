/*
 * Identifies a signed-in account by its id and its email.
 */
package com.telnotro.app.network

data class AuthUser(val id: String, val email: String)
