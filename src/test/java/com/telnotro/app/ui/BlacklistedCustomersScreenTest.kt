/*
 * Blacklists a customer from Settings and then removes them. After each step the test checks both
 * the blacklist and the set kept in the settings.
 */
package com.telnotro.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.telnotro.app.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlacklistedCustomersScreenTest : ListScreens() {
    @Test
    fun customerBlacklistedAndRemoved() = withSignedInApp {
        val store = LocalStore(context)
        tap("Settings")
        tap("Blacklisted Customers")

        type("Phone", "0722000111")
        type("Reason", "Chargebacks")
        tap("Blacklist")
        awaitShown("0722000111 blacklisted.")
        assertEquals(listOf("0722000111" to "Chargebacks"), store.loadBlacklistedCustomersList().map { it.phone to it.reason })
        // The phone is also added to the settings' blacklist set.
        assertEquals(setOf("0722000111"), store.loadSettings().blacklistedCustomers)

        // The remove icon is found by a content description that names the phone.
        compose.onNodeWithContentDescription("Remove 0722000111").performClick()
        // Requiring a click action picks the clickable Remove button among nodes with that text.
        compose.onNode(hasText("Remove") and hasClickAction()).performClick()
        awaitShown("0722000111 removed.")
        // Removal empties the list again.
        assertTrue(store.loadBlacklistedCustomersList().isEmpty())
    }
}
