package com.telnotro.app.execution

/** Outcome of a chain run: final state, evidence and each attempt. */
data class ChainResult(
    val state: String,
    val evidence: String,
    val attempts: List<ChainAttempt>,
)
