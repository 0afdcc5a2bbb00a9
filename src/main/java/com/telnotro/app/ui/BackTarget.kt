package com.telnotro.app.ui

/**
 * Where each screen's back arrow should go. Screens listed in the table
 * step back to a known parent; anything that isn't in the table falls
 * back to Home.
 */
object BackTarget {
    /**
     * Each lookup steps one level: Reset PIN goes to Profile, then Settings, then Home.
     */
    private val parents = mapOf(
        "Switching Rule Form" to "Automatic Switching",
        "Automatic Switching" to "Offers",
        "Reschedule Transaction Form" to "Rescheduled Transactions",
        "Airtime Token" to "Tokens",
        "Auto-Save Contacts" to "Settings",
        "Blacklisted Customers" to "Settings",
        "Profile" to "Settings",
        "Reset PIN" to "Profile",
    )

    /**
     * Matching is by exact screen title.
     */
    fun parent(screen: String): String = parents[screen] ?: "Home"
}
