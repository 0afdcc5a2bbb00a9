package com.telnotro.app.transactions

import android.content.Context
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.AutoRetry
import org.json.JSONArray

/**
 * Converts a stale UNVERIFIED PENDING attempt into an explicit FAILED result
 * once no confirmation arrives within a grace window.
 *
 * Only rows whose evidence starts with UNVERIFIED are touched, and
 * [AutoRetry.unresolvedRetryDue] is consulted first: a row AutoRetry still
 * wants to act on is left alone. The grace window is anchored to the first
 * time the condition was seen, which is persisted in the store, so a process
 * death does not restart it.
 */
object PendingExpiry {
    /** Grace window between the first sighting and the FAILED conclusion. */
    const val LIMIT_MS = 5_000L

    /** Prefix of the pref key holding when an unverified row was first seen. */
    private const val SEEN = "unv_seen_"

    /**
     * Fixed start of the FAILED note; sweep may append the USSD reply after it.
     */
    const val NO_CONFIRMATION =
        "NO_CONFIRMATION: the USSD ran but no clear success or failure reply came, " +
        "so it is not counted as delivered. If Safaricom's confirmation SMS arrives, " +
        "this turns successful"

    /** True for a PENDING row whose evidence starts with UNVERIFIED. */
    fun isUnverifiedPending(status: String?, evidence: String?): Boolean =
        status.equals("PENDING", ignoreCase = true) &&
            (evidence ?: "").trimStart().startsWith("UNVERIFIED", ignoreCase = true)

    /**
     * The first sighting anchors the tally; the conclusion lands once [LIMIT_MS]
     * has elapsed on a later tick, so no earlier than the anchor plus the limit
     * and possibly later if the ticks are far apart.
     */
    fun due(seenAt: Long?, now: Long): Boolean =
        seenAt != null && now - seenAt >= LIMIT_MS

    /**
     * One pass over the cached ledger. Returns true when at least one row was
     * newly written; listeners are then notified through
     * [TransactionEvents.notifyChanged].
     */
    fun sweep(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        val app = context.applicationContext
        val store = LocalStore(app)
        // An unparseable cache ends the pass with false and writes nothing.
        val rows = runCatching { JSONArray(store.cachedTransactionsJson() ?: "[]") }.getOrNull()
            ?: return false

        var changed = false
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // The provider code keys both the seen-at pref and the result write, so rows without
            // one are skipped.
            val code = row.optString("provider_code").ifBlank { null } ?: continue
            // Falls back to failure_reason when ussd_response is blank.
            val evidence = row.optString("ussd_response").ifBlank {
                row.optString("failure_reason")
            }
            if (!isUnverifiedPending(row.optString("status"), evidence)) continue

            // Leave rows that AutoRetry still has to act on.
            if (AutoRetry.unresolvedRetryDue(store, code, now)) continue

            val seenKey = SEEN + code
            val seenAt = store.rawPref(seenKey)?.toLongOrNull()
            // The first sighting only stores the anchor. If a row is seen at 10_000, a pass at
            // 14_999 skips it and a pass at 15_000 concludes it.
            if (seenAt == null) {
                store.setRawPref(seenKey, now.toString())
                continue
            }
            if (!due(seenAt, now)) continue

            // The note keeps the USSD reply, if any, after the fixed explanation.
            val note = buildString {
                append(NO_CONFIRMATION)
                // Text after the first "USSD:". With no marker this is empty and nothing is
                // appended; "UNVERIFIED USSD: *123#" adds " | USSD: *123#".
                val usedCode = evidence
                    .substringAfter("USSD:", "")
                    .trim()
                if (usedCode.isNotEmpty()) append(" | USSD: ").append(usedCode)
            }

            // Record the failure locally and report it; a failed report is ignored.
            store.recordUssdResult(code, "FAILED", note)
            // The anchor goes with the conclusion, so a later unverified run of this code gets its
            // own grace window.
            store.setRawPref(seenKey, null)
            // The local FAILED write has already happened, so a failed report still leaves the row
            // concluded locally.
            runCatching { ResultReporter.reportByCode(app, code, "FAILED", note) }
            changed = true
        }
        if (changed) TransactionEvents.notifyChanged()
        return changed
    }

    /**
     * Sweeps once now and once more just after [LIMIT_MS] on a daemon thread,
     * so a row first seen by the first pass can be concluded by the second.
     */
    fun watch(context: Context) {
        val app = context.applicationContext
        Thread {
            runCatching {
                sweep(app)
                // The 200 ms margin puts the second pass past the anchor plus LIMIT_MS that the
                // first pass stored.
                Thread.sleep(LIMIT_MS + 200L)
                sweep(app)
            }
        }.apply {
            // Daemon, so the pending second pass never keeps the process alive.
            isDaemon = true
            start()
        }
    }
}
