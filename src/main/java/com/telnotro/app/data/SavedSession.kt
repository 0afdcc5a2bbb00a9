package com.telnotro.app.data

/** The signed-in user as [AuthStore] keeps it. */
data class SavedSession(val email: String, val token: String)
