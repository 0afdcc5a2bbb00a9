package com.telnotro.app.engage

/** Outcome of one customer reply. */
data class EngageDecision(
    val replies: List<String>,
    val state: String,
    val action: EngageAction = EngageAction.None,
)
