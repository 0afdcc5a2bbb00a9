/*
 * Pairs the signed-in AuthUser with the session token the server issued.
 */
package com.telnotro.app.network

data class AuthResult(val user: AuthUser, val token: String)
