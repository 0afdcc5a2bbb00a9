/*
 * Keeps an email and token pair in private shared preferences and passes the token through
 * SecretBox, sealing it on save and opening it on load. SecretBox is initialised when the
 * preferences are obtained, so it is ready before any seal or open call.
 */
package com.telnotro.app.data

import android.content.Context
import android.content.SharedPreferences

class AuthStore(context: Context) {
    private val prefs = context.getSharedPreferences("telnotro_auth", Context.MODE_PRIVATE)
        .also { SecretBox.init(context) }

    fun load(): SavedSession? {
        val email = prefs.getString("email", null) ?: return null
        val stored = prefs.getString("token", null) ?: return null
        val token = SecretBox.open(stored) ?: return null
        // A stored token that is not yet encrypted is rewritten sealed, so later loads find it
        // encrypted.
        if (!SecretBox.isEncrypted(stored)) save(email, token) // re-store an unencrypted token sealed
        return SavedSession(email, token)
    }

    fun save(email: String, token: String) {
        prefs.edit()
            .putString("email", email)
            .putString("token", SecretBox.seal(token))
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
