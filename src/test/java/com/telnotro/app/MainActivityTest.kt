/*
 * Robolectric UI tests that launch MainActivity and check its first screen and the runtime
 * permissions it asks for.
 */
package com.telnotro.app

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.SEND_SMS
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.telnotro.app.ui.AccountScreens
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** A saved session, so the activity opens on Home rather than on sign-in. */
    @get:Rule(order = 0)
    val session = object : ExternalResource() {
        override fun before() = AccountScreens.signedInOwner()
    }

    /**
     * Rule order 1 puts the activity launch after the session rule's before, so the activity finds
     * the saved session when it is created.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHome() {
        compose.onNodeWithText("Home").assertExists()
    }

    @Test
    fun asksForItsRuntimePermissionsAtStart() {
        // lastRequestedPermission is only the latest requestPermissions call Robolectric recorded.
        // If the activity asked in several calls, the earlier ones are not seen here.
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        val some = listOf(RECEIVE_SMS, SEND_SMS, CALL_PHONE, READ_PHONE_STATE, READ_CONTACTS, POST_NOTIFICATIONS)
        // containsAll lets the activity ask for more than these six. The failure message prints
        // the full list it did ask for.
        assertTrue(asked.toString(), asked.containsAll(some))
    }
}
