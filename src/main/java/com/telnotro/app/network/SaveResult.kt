package com.telnotro.app.network

/** What an add/edit/delete reports back to the UI. */
data class SaveResult(
    /** The operation was accepted. */
    val ok: Boolean,
    /** The operation reached the backend. */
    val synced: Boolean,
    /** User-facing explanation of the result. */
    val message: String,
)
