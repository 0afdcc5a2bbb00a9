/*
 * Builds everything the dashboard shows from the live transaction feed, an optional server
 * summary, the offer list and, when a Context is given, the on-device delivery ledger.
 * loadDashboardData fetches the feed once, counts outcomes, turns rows into newest-first
 * RecentTransaction items with a resolved display name, and computes this week's commission. With
 * a Context it then overlays the local ledger's day and week figures and records completed feed
 * rows the ledger lacks. It derives today's airtime from that ledger through AirtimeToday.total
 * and AirtimePeak's daily high-water mark. Network calls, the recent list, offers, the overlay and
 * the airtime figure each sit in runCatching, so a failure falls back to an empty list, null or
 * the value already built.
 */
package com.telnotro.app.dashboard

import android.content.Context
import com.telnotro.app.data.LocalLedger
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.DashboardClient
import com.telnotro.app.network.LiveTransactionClient
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.arrivalMillis
import com.telnotro.app.sms.MpesaMessageParser
import com.telnotro.app.sms.parseIsoDate
import com.telnotro.app.transactions.DailyRollover
import com.telnotro.app.transactions.TransactionHidden
import java.util.Date

/**
 * Shapes LiveTransactionDto into the simple models the dashboard renders.
 */
class DashboardRepository(
    private val client: LiveTransactionClient,
    private val dashboardClient: DashboardClient? = null,
    private val offers: () -> List<OfferDto> = { emptyList() },
    private val appContext: Context? = null,
) {
    /**
     * Fetch the live transaction feed and shape it into the dashboard's summary
     * counts + recent list. `localOnly` skips the server summary and is passed
     * (negated) to the feed fetch.
     */
    fun loadDashboardData(localOnly: Boolean = false): DashboardData {
        // A failed fetch gives an empty list, so every count below becomes zero and the recent
        // list empty.
        val rows = runCatching { client.fetch(200, !localOnly) }.getOrDefault(emptyList())
        // This is null when localOnly is set, when no dashboardClient was supplied or when the
        // call throws; the summary fields that read it then fall back to 0, false or null.
        val serverSummary = if (localOnly) null else runCatching { dashboardClient?.fetch() }.getOrNull()
        // One timestamp serves the day filter, the week range, the ledger queries and the airtime
        // peak, so they all agree on the same EAT day.
        val nowMs = System.currentTimeMillis()
        // Successful / failed counts cover today's rows only (EAT day).
        val todayRows = DailyRollover.todayOnly(
            rows, nowMs, AirtimeToday::dayOf) { parseIsoDate(it.receivedAt)?.time }
        // AWAITING_COMMISSION is not counted here, even though the airtime figure treats it as
        // completed.
        val successful = todayRows.count { it.status.equals("SUCCESSFUL", true) }
        val failed = todayRows.count { it.status.equals("FAILED", true) }
        // PENDING + EXECUTING = "in progress", counted over all rows.
        val pending = rows.count {
            // Because this counts rows rather than todayRows, a row left pending since an earlier
            // day still counts.
            it.status.equals("PENDING", true) || it.status.equals("EXECUTING", true)
        }

        // Any exception while shaping discards the whole list, giving an empty list rather than a
        // partial one.
        val recent = runCatching {
            // Rows with no arrival time sort as 0 and so end up last.
            rows
                .sortedByDescending { arrivalMillis(it) ?: 0L }
                .map { row ->
                    // Show the real client name: when customer_name is blank or just a
                    // phone number, parse the M-Pesa SMS.
                    val nameField = row.customerName?.takeIf { it.isNotBlank() && !it.matches(Regex("^[0-9+]+$")) }
                    // A customer_name made only of digits and '+', such as "+123", is rejected, so
                    // the name parsed from the SMS is tried next.
                    val resolvedName = nameField
                        ?: if (!row.mpesaMessage.isNullOrBlank())
                            // A parse that yields no name leaves resolvedName null, so the phone
                            // or "Unknown client" is shown.
                            MpesaMessageParser().parse(row.providerCode, row.mpesaMessage)?.customerName
                        else null
                    // A phone stored as the literal text "null" is treated as missing.
                    RecentTransaction(
                        id = row.id,
                        title = resolvedName ?: row.customerPhone?.takeIf { it.isNotBlank() && it != "null" } ?: "Unknown client",
                        amount = row.amount,
                        status = row.status,
                        reference = row.offerName?.takeIf { it.isNotBlank() } ?: "Unmatched",
                        receivedAt = row.receivedAt,
                        providerCode = row.providerCode,
                        customerPhone = row.customerPhone,
                        mpesaMessage = row.mpesaMessage,
                        offerCode = row.offerCode,
                    )
                }
        }.getOrDefault(emptyList())

        // The commission is computed over all fetched rows, not just today's, bounded by this
        // week's start and end.
        val (weekStart, weekEnd) = WeekRange.of(nowMs)
        // An offers supplier that throws is treated as offering nothing.
        val weekly = WeeklyCommission.compute(
            rows, runCatching { offers() }.getOrDefault(emptyList()), Date(weekStart), Date(weekEnd))

        // airtimeUsedToday stays 0 here and is only replaced in the returned copy.
        var summary = DashboardSummary(
            successfulTransactions = successful,
            failedTransactions = failed,
            pendingTransactions = pending,
            tokensRemaining = serverSummary?.tokensRemaining ?: 0,
            dailyActive = serverSummary?.dailyActive ?: false,
            dailyExpiresAt = serverSummary?.dailyExpiresAt,
            monthlyActive = serverSummary?.monthlyActive ?: false,
            monthlyExpiresAt = serverSummary?.monthlyExpiresAt,
            airtimeUsedToday = 0,
            airtimeBalance = serverSummary?.airtimeBalance ?: 0,
            weeklyCommission = weekly.total.toInt(),
            weeklyCommissionAmount = weekly.total,
            dailyCommissions = weekly.daily,
        )
        // Overlay the local-delivery ledger summary for the day and week.
        val ctx = appContext
        // Without a Context the server-based summary is returned unchanged.
        if (ctx != null) {
            summary = runCatching {
                val local = LocalLedger.of(ctx)
                // The flag tells the overlay whether server figures exist; if reading the ledger
                // or overlaying throws, the summary built above is kept.
                LedgerOverlay.apply(
                    summary, serverSummary != null,
                    local.summaryForDay(nowMs),
                    local.weekCommission(nowMs))
            }.getOrDefault(summary)
        }

        val airtimeUsedToday = runCatching {
            // With no Context the overlay never ran, so this is still the 0 set above.
            if (ctx == null) {
                summary.airtimeUsedToday
            } else {
                // An unreadable delete queue just means nothing is excluded as deleted.
                val deleted = runCatching {
                    val queue = LocalStore(ctx).transactionDeletes()
                    queue.ids() + queue.codes()
                }.getOrDefault(emptySet())
                // The set mixes ids, codes and hidden keys, so each row is checked by both its
                // code and its id.
                val excluded = deleted + TransactionHidden.hiddenKeys()
                val since = nowMs - 172_800_000L // two days
                // Codes recorded in the last 48 hours; a row matching one is skipped, so repeated
                // loads don't add it twice.
                val recorded = LocalLedger.of(ctx).entriesSince(since).mapTo(HashSet()) { it.code }
                // Record completed rows the local ledger doesn't know yet, skipping deleted
                // and hidden transactions.
                for (row in rows) {
                    // Example: providerCode "" with id "abc" is keyed "abc".
                    val code = row.providerCode.ifBlank { row.id }
                    if (code !in recorded && (AirtimeToday.isCompleted(row.status) && code !in excluded &&
                            row.id !in excluded)) {
                        // Example: amount 50 with finalOfferPrice 0 gives 50; with finalOfferPrice
                        // 45 it gives 45.
                        val price = AirtimeToday.priceOf(row.amount, row.finalOfferPrice)
                        if (price > 0) {
                            val finalName = row.finalOfferName?.takeIf { it.isNotBlank() }
                            val offerName = row.offerName
                            // Names are compared trimmed and ignoring case, so " a" versus "A"
                            // stays PRIMARY; a missing offerName also stays PRIMARY.
                            val fallback = finalName != null && !offerName.isNullOrBlank() &&
                                !finalName.trim().equals(offerName.trim(), true)
                            // An unparseable receivedAt is recorded at nowMs, so that entry counts
                            // toward today.
                            LocalLedger.recordSuccess(
                                ctx, code, row.customerPhone ?: "", finalName ?: offerName ?: "", price,
                                parseIsoDate(row.receivedAt)?.time ?: nowMs,
                                designation = if (fallback) "FALLBACK" else "PRIMARY")
                        }
                    }
                }
                // The total is read after recording, so rows just added count; the peak then keeps
                // the figure from dropping within the same EAT day.
                AirtimePeak.shown(LocalStore(ctx), nowMs,
                    AirtimeToday.total(LocalLedger.of(ctx).entriesSince(since), nowMs))
            }
        }.getOrDefault(summary.airtimeUsedToday)

        // Only airtimeUsedToday is replaced; if its computation threw, the value from the summary
        // is used.
        return DashboardData(
            summary = summary.copy(airtimeUsedToday = airtimeUsedToday),
            recent = recent,
            rows = rows,
        )
    }
}
