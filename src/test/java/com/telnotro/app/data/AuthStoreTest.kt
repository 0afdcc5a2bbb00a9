/*
 * Robolectric tests that read the raw shared preferences under AuthStore and LocalStore. They
 * check that tokens are not stored as plain text and still read back unchanged. They also check
 * that a plain stored token is resealed on read, and that one that will not open is treated as no
 * session.
 */
package com.telnotro.app.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The signed-in session and the device token are kept sealed by [SecretBox]. */
@RunWith(RobolectricTestRunner::class)
class AuthStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val authPrefs = ctx.getSharedPreferences("telnotro_auth", Context.MODE_PRIVATE)

    @Test
    fun sessionIsSavedSealedAndReadBack() {
        AuthStore(ctx).save("amina@shop.ke", "tok-123")
        // The raw value AuthStore wrote under "token", read straight from its preferences file.
        val stored = authPrefs.getString("token", null)!!
        assertTrue(SecretBox.isEncrypted(stored))
        // The plain token must not appear anywhere inside the stored string.
        assertFalse(stored.contains("tok-123"))
        assertEquals(SavedSession("amina@shop.ke", "tok-123"), AuthStore(ctx).load())
        AuthStore(ctx).clear()
        // After clear, load returns null rather than an empty session.
        assertNull(AuthStore(ctx).load())
    }

    @Test
    fun deviceTokenIsSealed() {
        LocalStore(ctx).setDeviceToken("dev-456")
        val stored = ctx.getSharedPreferences("telnotro", Context.MODE_PRIVATE).getString("device_token", null)!!
        assertFalse(stored.contains("dev-456"))
        assertEquals("dev-456", LocalStore(ctx).deviceToken())
    }

    @Test
    fun anUnsealedTokenIsResealedAndAnUnreadableOneIsNoSession() {
        // commit writes synchronously, so the next load sees this plain value.
        authPrefs.edit().putString("email", "amina@shop.ke").putString("token", "plain-tok").commit()
        assertEquals("plain-tok", AuthStore(ctx).load()?.token)
        // The first load has already replaced the plain value with a sealed one.
        assertTrue(SecretBox.isEncrypted(authPrefs.getString("token", null)!!))
        // A second load opens the resealed value and returns the same token.
        assertEquals("plain-tok", AuthStore(ctx).load()?.token)

        authPrefs.edit().putString("token", "sb1:bm90IHNlYWxlZCBhdCBhbGw=").commit()
        // A stored value that cannot be opened gives null rather than an exception.
        assertNull(AuthStore(ctx).load())
    }
}
