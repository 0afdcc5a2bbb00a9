package com.telnotro.app.execution

// How a remote command ended: status, optional result data and error text.
data class RemoteOutcome(
    val status: String,
    val result: Map<String, Any>? = null,
    val error: String? = null,
)
