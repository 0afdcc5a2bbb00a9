package com.telnotro.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.telnotro.app.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlacklistedCustomersScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun customerBlacklistedAndRemoved() = withSignedInApp {
        val store = LocalStore(context)
        compose.tap("Settings")
        compose.tap("Blacklisted Customers")

        compose.type("Phone", "0722000111")
        compose.type("Reason", "Chargebacks")
        compose.tap("Blacklist")
        compose.awaitShown("0722000111 blacklisted.")
        assertEquals(listOf("0722000111" to "Chargebacks"), store.loadBlacklistedCustomersList().map { it.phone to it.reason })
        assertEquals(setOf("0722000111"), store.loadSettings().blacklistedCustomers)

        compose.onNodeWithContentDescription("Remove 0722000111").performClick()
        compose.onNode(hasText("Remove") and hasClickAction()).performClick()
        compose.awaitShown("0722000111 removed.")
        assertTrue(store.loadBlacklistedCustomersList().isEmpty())
    }
}
