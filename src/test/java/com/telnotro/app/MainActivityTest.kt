package com.telnotro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.telnotro.app.ui.AccountScreens
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** A saved session, so the activity opens on Home rather than on sign-in. */
    @get:Rule(order = 0)
    val session = object : ExternalResource() {
        override fun before() = AccountScreens.signedInOwner()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHome() {
        compose.onNodeWithText("Home").assertExists()
    }
}
