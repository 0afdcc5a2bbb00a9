/*
 * Records whether the session is signed in; email and token default to null.
 */
package com.telnotro.app.model

data class SessionState(
    val authenticated: Boolean,
    val email: String? = null,
    val token: String? = null
)
