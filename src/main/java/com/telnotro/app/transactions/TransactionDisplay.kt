package com.telnotro.app.transactions

import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.network.OfferDto

/**
 * Presentation builders for the Transactions tab. They only re-label rows for display;
 * no stored field changes.
 */
object TransactionDisplay {
    /** Id prefix of the rows built from scheduled renewals. */
    const val RENEWAL_PREFIX = "renewal_"

    /**
     * A null id is never a renewal row.
     */
    fun isRenewalRow(id: String?): Boolean = id?.startsWith(RENEWAL_PREFIX) == true

    /**
     * This is the same Nairobi midnight as TransactionDateRange.TODAY, so "today" means the same
     * thing in the filter and in the commission check.
     */
    fun startOfDay(nowMs: Long): Long {
        val cal = java.util.Calendar.getInstance(
            java.util.TimeZone.getTimeZone("Africa/Nairobi"))
        cal.timeInMillis = nowMs
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /** The local OfferDto this sale sold, matched by offer name. */
    private fun offerOf(row: LiveTransactionDto, offers: List<OfferDto>): OfferDto? =
        offers.firstOrNull {
            // The !! is reached only after the non-blank check. A row without an offer name
            // matches no offer.
            row.offerName?.isNotBlank() == true && it.name.trim().equals(row.offerName!!.trim(), ignoreCase = true)
        }

    /**
     * A SUCCESSFUL row of today whose offer pays commission, which has no confirmation and
     * is not marked by the owner, is shown as AWAITING_COMMISSION. Renewal rows are left
     * as they are.
     */
    fun awaitingCommission(
        rows: List<LiveTransactionDto>,
        offers: List<OfferDto>,
        hasConfirmation: (code: String) -> Boolean,
        ownerMarked: (code: String) -> Boolean,
        nowMs: Long = System.currentTimeMillis(),
    ): List<LiveTransactionDto> {
        val todayStart = startOfDay(nowMs)
        return rows.map { row ->
            if (!row.status.equals("SUCCESSFUL", ignoreCase = true)) return@map row
            if (isRenewalRow(row.id)) return@map row
            // A receivedAt that cannot be parsed leaves the row as it is.
            val at = com.telnotro.app.sms.parseIsoDate(row.receivedAt)?.time ?: return@map row
            if (at < todayStart) return@map row
            val offer = offerOf(row, offers) ?: return@map row
            // A zero or negative commission leaves nothing to await.
            if (offer.commission <= 0.0) return@map row
            // The callbacks run only after all the cheaper checks have passed. They receive the
            // provider code, which may be blank.
            if (hasConfirmation(row.providerCode) || ownerMarked(row.providerCode)) return@map row
            row.copy(status = "AWAITING_COMMISSION")
        }
    }

    /**
     * A held row (FAILED / PENDING / UNMATCHED / EXECUTING / CANCELLED) is promoted to
     * SUCCESSFUL only when the last recorded kind for its provider code ends in "|S", or a
     * confirmed success exists for that code. Returns the display rows and the promoted rows.
     */
    fun successFromResponses(
        rows: List<LiveTransactionDto>,
        lastKind: (code: String) -> String?,
        confirmedSuccess: (code: String) -> Boolean = { false },
    ): Pair<List<LiveTransactionDto>, List<LiveTransactionDto>> {
        val promotions = mutableListOf<LiveTransactionDto>()
        val display = rows.map { row ->
            val held = row.status.uppercase() in setOf("FAILED", "PENDING", "UNMATCHED", "EXECUTING", "CANCELLED")
            // Blank codes are skipped because both lookups are keyed by code.
            if (!held || isRenewalRow(row.id) || row.providerCode.isBlank()) return@map row
            if (lastKind(row.providerCode)?.endsWith("|S") == true ||
                confirmedSuccess(row.providerCode)) {
                // The same promoted copy goes into both lists, so the caller sees exactly the rows
                // whose display changed.
                row.copy(status = "SUCCESSFUL").also { promotions.add(it) }
            } else row
        }
        return display to promotions
    }

    /** A non-blank body without failure wording counts as a success message. */
    fun isSuccessMessage(body: String?): Boolean {
        if (body.isNullOrBlank()) return false
        // A failure match anywhere in the body is enough to deny success.
        return !ResponseCarousel.failureWording.containsMatchIn(body)
    }

    /**
     * Rows for scheduled, executing and retry-waiting renewals; other renewals are hidden.
     */
    fun scheduledRows(
        renewals: List<com.telnotro.app.model.ScheduledRenewal>,
        offers: List<OfferDto>,
    ): List<LiveTransactionDto> = renewals
        .filter { it.status == "SCHEDULED" || it.status == "EXECUTING" || it.status == "RETRY_WAIT" }
        .map { s ->
            val offer = offers.find { it.id == s.offerId }
            LiveTransactionDto(
                id = "$RENEWAL_PREFIX${s.id}",
                // A parked retry wears the ORIGINAL sale's code.
                providerCode = if (s.status == "RETRY_WAIT") s.id.removePrefix("retrywait:")
                    else "RENEWAL-" + s.id.take(8).uppercase(),
                paymentType = "SCHEDULE",
                amount = offer?.price ?: 0,
                status = "SCHEDULED",
                customerName = null,
                customerPhone = s.customerPhone,
                offerName = s.offerName,
                receivedAt = iso(s.createdAt),
                scheduledTime = s.scheduledDateTime,
                responseHistory = listOf(s.lastResult ?: ("Scheduled for ${s.scheduledDateTime}" +
                    if (s.autoRenew) " (auto renew, ${s.daysCount} day(s) left)" else "")),
                retryStatus = "SCHEDULED",
            )
        }

    /** UTC ISO-8601 from epoch ms — the renewal row's receivedAt. */
    private fun iso(ms: Long): String =
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .format(java.util.Date(ms))

    /** Drops FAILED rows whose provider code has a renewal waiting to retry. */
    fun withoutWaitingRetries(
        rows: List<LiveTransactionDto>,
        renewals: List<com.telnotro.app.model.ScheduledRenewal>,
    ): List<LiveTransactionDto> {
        // Codes are uppercased on both sides, so matching ignores case. This pairs with the retry
        // row in scheduledRows, which stands in for the FAILED row.
        val waiting = renewals.asSequence()
            .filter { it.status == "RETRY_WAIT" }
            .map { it.id.removePrefix("retrywait:").uppercase() }
            .toSet()
        if (waiting.isEmpty()) return rows
        return rows.filterNot {
            it.status.equals("FAILED", ignoreCase = true) && it.providerCode.uppercase() in waiting
        }
    }
}
