package com.telnotro.app.execution

// Result of a remote change request.
sealed class RemoteChange {
    // The change to persist, with the value it replaces.
    data class Apply(val key: String, val value: String, val previous: String) : RemoteChange()
    // The change is not applied; current is the value in place, when known.
    data class Refused(
        val reason: String,
        val current: String? = null,
    ) : RemoteChange()
}
