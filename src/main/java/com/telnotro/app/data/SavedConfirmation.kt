package com.telnotro.app.data

/** A confirmation SMS matched to an operation, or parked in [ResponseLog.stash] (blank [key]). */
data class SavedConfirmation(val key: String, val sender: String, val body: String, val at: Long)
