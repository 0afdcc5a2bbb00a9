package com.telnotro.app.network

import org.json.JSONObject

object LocalResultOverlay {
    /** Statuses that local evidence may still override. */
    private val open = setOf("PENDING", "UNMATCHED", "EXECUTING")

    /** Terminal states we let local evidence freeze on the row. */
    private val terminal = setOf("SUCCESSFUL", "FAILED", "CANCELLED")

    /**
     * Paint the local success ledger over rows that are still open: any open row
     * whose provider code is in [completedCodes] is shown as SUCCESSFUL.
     */
    fun applyLedger(rows: List<LiveTransactionDto>, completedCodes: Set<String>): List<LiveTransactionDto> {
        // An empty ledger returns the input list itself, not a copy.
        if (completedCodes.isEmpty()) return rows
        return rows.map { row ->
            if (row.status.uppercase() in open && row.providerCode in completedCodes) {
                row.copy(
                    status = "SUCCESSFUL",
                )
            } else row
        }
    }

    /**
     * Paint locally confirmed outcomes over live list rows. A row is left
     * untouched unless [results] holds a terminal state for its provider code
     * AND the row is still open (or is a FAILED that local evidence says was
     * marked successful).
     */
    fun apply(
        rows: List<LiveTransactionDto>,
        results: JSONObject?,
    ): List<LiveTransactionDto> {
        if (results == null || results.length() == 0) return rows
        return rows.map { row ->
            val entry = results.optJSONObject(row.providerCode) ?: return@map row
            val state = entry.optString("state")
            val evidence = entry.optString("evidence").orEmpty()
            // Only exception to the open-status rule: a FAILED row the user marked successful
            // locally may flip to SUCCESSFUL.
            val reconciledLocalSuccess = state == "SUCCESSFUL" &&
                evidence.startsWith("Marked successful by you") &&
                row.status.equals("FAILED", ignoreCase = true)
            // optString gives "" for a missing state, which is not terminal, so such entries
            // change nothing.
            if (state !in terminal ||
                (row.status.uppercase() !in open && !reconciledLocalSuccess)
            ) return@map row
            row.copy(
                status = state,
                responseHistory = if (evidence.isNotBlank()) listOf(evidence) else row.responseHistory,
            )
        }
    }
}
