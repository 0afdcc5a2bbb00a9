package com.telnotro.app.transactions

import com.telnotro.app.network.LiveTransactionDto
import java.util.Locale

/**
 * Adds the local rows the shown list does not already hold, matched by id or by a
 * non-blank provider code, and returns the result newest first. An empty shown list is
 * returned unchanged.
 */
fun addNewLocal(
    shown: List<LiveTransactionDto>,
    local: List<LiveTransactionDto>
): List<LiveTransactionDto> {
    // An empty shown list is returned as is, even when local rows exist.
    if (shown.isEmpty()) return shown
    val serverIds = shown.map { it.id }.toSet()
    // Blank codes are left out, so two rows without a code never count as the same row by code.
    val serverCodes = shown.map { it.providerCode }.filter { it.isNotBlank() }.toSet()
    val newOnes = local.filter { l ->
        l.id !in serverIds && (l.providerCode.isBlank() || l.providerCode !in serverCodes)
    }
    // Only re-sorts when something was added; otherwise the caller gets its own list back in its
    // own order.
    return if (newOnes.isEmpty()) shown else TransactionCenterFilterer.newestFirst(newOnes + shown)
}

/** Marks a shown in-flight row (PENDING / UNMATCHED / EXECUTING) as SUCCESSFUL when a
 *  local row with the same id has succeeded. Only the returned display list changes. */
fun promoteLocalSuccess(
    shown: List<LiveTransactionDto>,
    local: List<LiveTransactionDto>
): List<LiveTransactionDto> {
    val promoted = local.filter { it.status.equals("SUCCESSFUL", ignoreCase = true) }
        .associateBy { it.id }
    if (promoted.isEmpty()) return shown
    val inflight = setOf("PENDING", "UNMATCHED", "EXECUTING")
    return shown.map { row ->
        if (!row.status.equals("SUCCESSFUL", ignoreCase = true) &&
            row.status.uppercase(Locale.ROOT) in inflight &&
            row.id in promoted
        ) row.copy(status = "SUCCESSFUL") else row
    }
}
