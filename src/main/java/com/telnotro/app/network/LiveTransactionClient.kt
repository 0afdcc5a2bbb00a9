/*
 * Builds the transaction feed the app shows by joining the server's live transactions with state
 * kept on the device, and sends deletes and status changes back to the server. fetch is the core
 * path: it runs local housekeeping, downloads the feed or falls back to the cached copy, adds
 * pending local payments, hides queued deletes, overlays local results and ledger codes, marks
 * rows that saved responses prove successful, and archives what it returns. fetchForCenter builds
 * on fetch, and when a context is given every parse also copies server responses into the local
 * response log. With no context the client only makes HTTP calls, with no cache, overlays or
 * delete queue. Every HTTP call blocks the calling thread, and fetch also starts background
 * threads.
 */
package com.telnotro.app.network

import android.content.Context
import com.telnotro.app.data.ArchiveRow
import com.telnotro.app.data.LocalLedger
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.ResponseLog
import com.telnotro.app.offline.NetworkState
import com.telnotro.app.sms.Unmask
import com.telnotro.app.sms.parseIsoDate
import com.telnotro.app.transactions.PendingExpiry
import com.telnotro.app.transactions.QuickDialRecorder
import com.telnotro.app.transactions.ResultReporter
import com.telnotro.app.transactions.TransactionDisplay
import com.telnotro.app.transactions.TransactionHidden
import com.telnotro.app.transactions.TransactionOfferMatcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gives the arrival time in epoch millis, taking arrivedAt first and falling back to receivedAt.
 * It returns null when neither value parses, and the sort in fetch treats that null as 0, so such
 * rows come last.
 */
fun arrivalMillis(row: LiveTransactionDto): Long? =
    parseIsoDate(row.arrivedAt)?.time ?: parseIsoDate(row.receivedAt)?.time

class LiveTransactionClient(
    private val baseUrl: String,
    private val sessionToken: String,
    private val context: Context? = null
) {
    /**
     * Allows up to 10 seconds to connect and 30 seconds for a whole call, body included, before
     * the call fails.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Centre rows = live rows without waiting retries, with awaiting-commission
     * rows marked, plus the scheduled renewal rows.
     */
    fun fetchForCenter(limit: Int = 100, network: Boolean = true): List<LiveTransactionDto> {
        // fetch runs first, so every centre load also does the housekeeping, caching and
        // background reporting done there.
        val live = fetch(limit, network)
        val ctx = context ?: return live
        val store = LocalStore(ctx)
        val offers = store.cachedOffers()
        val responses = store.responseLog()
        val scheduledRenewals = store.loadScheduledRenewals()
        // The order of steps matters. Waiting retries are removed before commission marking, and
        // scheduled renewal rows are appended afterwards, so they are never filtered or marked and
        // always come last. The first lambda is true when any stored confirmation for the code is
        // a commission message.
        return TransactionDisplay.awaitingCommission(
            TransactionDisplay.withoutWaitingRetries(live, scheduledRenewals),
            offers,
            { code ->
                responses.confirmations(code).any { ResponseLog.isCommission(it.body) }
            },
            { code -> store.isOwnerSuccessful(code) }
        ) +
            TransactionDisplay.scheduledRows(scheduledRenewals, offers)
    }

    /**
     * Rows for the stats view from `/live/stats-rows`, not cached.
     * Null on any failure so callers keep whatever they already hold.
     */
    fun fetchStatsRows(days: Int = 120): List<LiveTransactionDto>? {
        // An HTTP error returns null from use, and any exception is caught here, so both give
        // null. A body that is not a JSON array gives an empty list instead.
        return runCatching {
            val url = baseUrl.trimEnd('/') + "/live/stats-rows?days=$days"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $sessionToken")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val body = response.body?.string().orEmpty()
                // With a context, parsing also writes each row's server responses into the local
                // response log, so this uncached call still changes device state.
                parseJsonTransactions(body)
            }
        }.getOrNull()
    }

    fun fetch(limit: Int = 100, network: Boolean = true): List<LiveTransactionDto> {
        val store = context?.let { LocalStore(it) }
        // Every pass reconciles local offer matches first.
        context?.let { TransactionOfferMatcher.reconcile(it) }
        // Expire anything still queued past its expiry on every fetch.
        context?.let { runCatching { PendingExpiry.sweep(it) } }
        // This is read once, before the network call, so the same queue object both hides rows and
        // is flushed below.
        val pendingDeletes = store?.transactionDeletes()

        val url = baseUrl.trimEnd('/') + "/live/transactions?limit=$limit"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $sessionToken")
            .get()
            .build()

        // Only try the network when asked to and a connection is available.
        val reallyOnline = network && (context == null || NetworkState.hasConnection(context))
        // Any failure falls through to the cached feed: being offline, a non-2xx status, a
        // timeout, or a throw while parsing. The cache is only rewritten after a successful
        // response.
        val remote: List<LiveTransactionDto> = runCatching {
            if (!reallyOnline) {
                throw IllegalStateException("offline")
            }
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("Could not load transactions. Please try again.")
                }
                val body = response.body?.string().orEmpty()
                // Keep local quick-dial data from the previous cache, then cache the result.
                val kept = QuickDialRecorder.keepLocal(body, store?.cachedTransactionsJson())
                // The cache stores the merged body, so a later offline fallback still has the
                // local quick-dial data.
                store?.saveCachedTransactions(kept)
                // A merged body that is not a JSON array parses to an empty list, which counts as
                // success and skips the cache fallback.
                parseJsonTransactions(kept)
            }
        }.getOrNull()
            // Offline or a failed fetch: show the last cached feed.
            ?: run { store?.cachedTransactionsJson().orEmpty().let { if (it.isNotBlank()) parseJsonTransactions(it) else emptyList() } }

        // Payments still pending on this device render as local rows.
        val local: List<LiveTransactionDto> = context?.let {
            // Any failure while building local rows drops them all rather than ending the fetch.
            runCatching {
                val localStore = LocalStore(it)
                val offers = localStore.cachedOffers()
                // These fallback timestamps are in UTC without a zone suffix. They are used when a
                // pending payment has no transaction or arrival time.
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                localStore.pendingPayments().map { p ->
                    val stillUnmasked = Unmask.stillHidden(localStore, p.transactionCode, p.customerPhone)
                    // A same-price offer that is switched on wins; otherwise the first offer at this price.
                    val matchedOffer = SamePrice.atPrice(offers, p.amount)?.takeIf { SamePrice.isOn(it) }
                        ?: offers.find { it.price == p.amount }
                    // The row id is the transaction code with a local_ prefix. Status is UNMATCHED
                    // when no offer is found or the number is still hidden, and PENDING otherwise.
                    // A hidden number is shown as an empty phone. Example: a payment of 50 with no
                    // cached offer priced 50 becomes UNMATCHED.
                    LiveTransactionDto(
                        id = "local_${p.transactionCode}",
                        providerCode = p.transactionCode,
                        paymentType = p.paymentType,
                        amount = p.amount,
                        status = if (matchedOffer == null || stillUnmasked) "UNMATCHED" else "PENDING",
                        customerName = p.customerName,
                        customerPhone = if (stillUnmasked) "" else (Unmask.numberFor(localStore, p.transactionCode) ?: p.customerPhone),
                        offerName = matchedOffer?.name,
                        offerCode = matchedOffer?.executableCode,
                        receivedAt = p.transactionTime ?: fmt.format(Date()),
                        arrivedAt = p.arrivedAt ?: fmt.format(Date()),
                        ussdCode = matchedOffer?.executableCode,
                        failureReason = if (stillUnmasked) "Unmatched - waiting for customer number" else null,
                        attemptCount = 1,
                        responseHistory = listOf(p.rawMessage),
                        mpesaMessage = p.rawMessage,
                        retryStatus = "RETRY_AVAILABLE",
                        readStatus = false
                    )
                }
            }.getOrNull()
        } ?: emptyList()

        // Hide rows queued for deletion before rendering.
        val remoteVisible = remote.filter { pendingDeletes == null || !pendingDeletes.hides(it.id, it.providerCode) }
        // Flush pending deletes in the background, once the rows they hide are filtered out, so a
        // flush that ends during the fetch cannot show a deleted row again.
        if (pendingDeletes != null && !pendingDeletes.isEmpty()) {
            // The flush runs on a plain thread. fetch does not wait for it, and its result and any
            // errors are discarded.
            Thread {
                runCatching { pendingDeletes.flush { ids, codes -> deleteMany(ids, codes) } }
            }.start()
        }
        // Fill a missing M-Pesa message from the raw SMS stored on this device.
        val remoteWithSms = remoteVisible.map { row ->
            if (row.mpesaMessage.isNullOrBlank()) {
                // The raw SMS stored on the device is looked up by provider code. With no store,
                // or no stored message, the field becomes null.
                row.copy(mpesaMessage = store?.rawMessageFor(row.providerCode))
            } else row
        }
        // These are the results recorded on this device for the overlay. The value is null without
        // a context and is passed to the overlay as is.
        val localResults = store?.localResults()
        // Codes in the local ledger from the last three days.
        val ledgerCodes: Set<String> = context?.let {
            // 259_200_000 ms is 3 × 86_400_000, so only entries from the last 72 hours count. A
            // ledger error leaves the set empty.
            runCatching {
                LocalLedger.of(it)
                    .entriesSince(System.currentTimeMillis() - 259_200_000L)
                    .map { e -> e.code }.toHashSet()
            }.getOrDefault(emptySet())
        } ?: emptySet()
        // Local rows come first; the first row per id wins.
        val merged = (
            local.filter { pendingDeletes == null || !pendingDeletes.hides(it.id, it.providerCode) }
                + remoteWithSms
            ).distinctBy { it.id }
        // Local results are overlaid first, then the ledger codes, and the list is sorted newest
        // arrival first. Example: rows arriving at 10:05 and 09:50, plus one with no parsable
        // time, show in the order 10:05, 09:50, then the undated row.
        val shown = LocalResultOverlay.applyLedger(LocalResultOverlay.apply(merged, localResults), ledgerCodes)
            .sortedByDescending { arrivalMillis(it) ?: 0L }

        // Rows proven successful by the saved responses on this device.
        val pair = if (context != null && store != null) {
            // Returns the rows to show plus the rows just proven successful. The first lambda
            // gives the kind of the latest USSD response for a code, and the second says whether
            // the latest confirmation SMS reads as success. Errors become null and false.
            TransactionDisplay.successFromResponses(
                shown,
                { code ->
                    runCatching { store.responseLog().responses(code).maxByOrNull { it.at }?.kind }.getOrNull()
                },
                { code ->
                    runCatching {
                        store.responseLog().confirmations(code).maxByOrNull { it.at }
                            ?.let { TransactionDisplay.isSuccessMessage(it.body) } ?: false
                    }.getOrDefault(false)
                }
            )
        } else {
            // Without a store nothing is proven. The second list is then empty, so the reporting
            // step below never evaluates its store!! or context!!.
            shown to emptyList()
        }
        // Report newly confirmed rows once, in the background.
        pair.second.filter { !store!!.isRepaired(it.providerCode) }
            .takeIf { it.isNotEmpty() }
            ?.let { toRepair ->
                Thread {
                    for (dto in toRepair) {
                        // The code is marked before the report is sent, so later fetches skip it
                        // even if this report fails.
                        store!!.markRepaired(dto.providerCode)
                        runCatching {
                            // The report carries the latest USSD response text, or a fixed
                            // confirmation text when that text is blank.
                            ResultReporter.reportByCode(
                                context!!,
                                dto.providerCode,
                                "SUCCESSFUL",
                                store.responseLog().responses(dto.providerCode).maxByOrNull { it.at }?.text.orEmpty()
                                    .ifBlank { "Confirmed by Safaricom" }
                            )
                        }
                    }
                }.start()
            }
        val rows = pair.first
        // Archive the shown rows into the local ledger.
        if (context != null) {
            kotlin.runCatching { // not this.runCatching, whose receiver would hide the smart cast of context
                // Each row is archived under the ledger day of its received time, or of now when
                // that time is missing. Its status is uppercased, and its note is the last
                // non-blank response, else the failure reason, else empty. Any archiving error is
                // ignored.
                val ledger = LocalLedger.of(context)
                LocalLedger.archiveRows(context, rows.map { dto ->
                    val time = parseIsoDate(dto.receivedAt)?.time ?: System.currentTimeMillis()
                    ArchiveRow(
                        dto.providerCode,
                        ledger.dayOf(time),
                        time,
                        dto.customerPhone ?: "",
                        dto.offerName ?: "",
                        dto.amount,
                        dto.status.uppercase(),
                        dto.responseHistory.lastOrNull { !it.isNullOrBlank() } ?: dto.failureReason ?: ""
                    )
                })
            }
        }
        // The caller gets the shown rows whether or not archiving or background reporting
        // succeeded.
        return rows
    }

    fun delete(id: String): Boolean {
        val url = baseUrl.trimEnd('/') + "/live/transactions/$id"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $sessionToken")
            .delete()
            .build()

        // Returns false on a non-2xx status or any exception such as a timeout. No local state is
        // touched.
        return runCatching {
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        }.getOrDefault(false)
    }

    /** Bulk delete: one call for many ids + provider codes. */
    fun deleteMany(ids: Collection<String>, providerCodes: Collection<String>): Boolean {
        // Ids and provider codes go in one JSON body as two separate arrays, so the two lists need
        // not pair up one to one.
        val payload = JSONObject()
            .put("ids", JSONArray(ids.toList()))
            .put("provider_codes", JSONArray(providerCodes.toList()))
        val url = baseUrl.trimEnd('/') + "/live/transactions/delete"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $sessionToken")
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Like delete, this returns false on a non-2xx status or any exception.
        return runCatching {
            client.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    /**
     * Removes rows on this device first and queues the server delete.
     * Scheduled renewal rows are device-local and are only removed from the
     * local store. Without a context the delete goes straight to the server.
     */
    fun deleteLocalFirst(
        allIds: Collection<String>,
        allCodes: Collection<String>,
        syncNow: Boolean = true,
        // keep the archived history rows in the local ledger
        keepHistory: Boolean = false
    ): Boolean {
        // Scheduled renewals live only on this device.
        val renewalIds = allIds.filter { TransactionDisplay.isRenewalRow(it) }
        // Renewal rows are removed from the local store by the id with its renewal_ prefix
        // stripped. With no context they are dropped without being removed anywhere.
        if (renewalIds.isNotEmpty()) {
            context?.let { ctx ->
                val s = LocalStore(ctx)
                renewalIds.forEach { id -> s.deleteScheduledRenewal(id.removePrefix("renewal_")) }
            }
        }
        val ids = allIds.filterNot { TransactionDisplay.isRenewalRow(it) }
        // Renewal rows are also dropped here, so neither form reaches the server or the delete
        // queue.
        val codes = allCodes.filterNot { it.startsWith("RENEWAL-") }
        // Example: deleting only renewal rows leaves both lists empty and returns true with no
        // network call.
        if (ids.isEmpty() && codes.isEmpty()) return true
        val ctx = context
        // With no context the caller gets the server result. The local path below always returns
        // true.
        if (ctx == null) return deleteMany(ids, codes)

        val store = LocalStore(ctx)

        // 1. queue the delete, hide the rows and remove them locally
        val queue = store.transactionDeletes()
        // fetch uses this queue entry both to hide the rows from the server feed and to flush them
        // on later fetches.
        queue.add(ids, codes)
        TransactionHidden.add(ids, codes)
        store.removeTransactionsLocally(ids, codes)
        if (!keepHistory) {
            // Archived ledger history is removed by provider code only, and any failure is
            // ignored.
            runCatching { LocalLedger.of(ctx).deleteArchived(codes) }
        }

        // 2. flush now (or on the next /live fetch)
        if (syncNow) {
            // The flush runs on the calling thread and its errors are ignored. fetch also flushes
            // the queue whenever it is not empty.
            runCatching { queue.flush { i, c -> deleteMany(i, c) } }
        }
        // true means the delete is queued and applied locally, not that the server accepted it.
        return true
    }

    fun updateStatus(id: String, status: String): Boolean {
        val payload = JSONObject()
        // status and retry_status get the same value and read_status is always true, so every
        // status update also marks the row as read.
        payload.put("status", status)
        payload.put("read_status", true)
        payload.put("retry_status", status)
        val media = "application/json; charset=utf-8".toMediaType()
        val url = baseUrl.trimEnd('/') + "/live/transactions/$id"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $sessionToken")
            .patch(payload.toString().toRequestBody(media))
            .build()

        // Returns false on a non-2xx status or any exception.
        return runCatching {
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        }.getOrDefault(false)
    }

    /**
     * Copies the server's USSD responses and confirmation SMS for a row into
     * the local response log.
     */
    private fun mergeDetails(c: Context, row: JSONObject) {
        val code = row.optString("provider_code")
        // Log entries are keyed by provider code, so a row without one is skipped.
        if (code.isBlank()) return
        val resLog = LocalStore(c).responseLog()
        // every USSD response the server kept
        row.optJSONArray("ussd_responses")?.let { rs ->
            for (i in 0 until rs.length()) {
                // Entries that are not JSON objects are skipped, and a blank label becomes
                // attempt.
                val o = rs.optJSONObject(i) ?: continue
                resLog.add(
                    code, o.optLong(""), o.optString("label").ifBlank { "attempt" },
                    o.optString("text"), o.optString("key"), true
                )
            }
        }
        // the confirmation SMS, if the server has one
        row.optJSONObject("confirmation_sms")?.let { cf ->
            resLog.attachConfirmation(
                code, cf.optString("key"), cf.optString("sender"),
                cf.optString("body"), cf.optLong(""), true
            )
        }
    }

    /**
     * Text that is not a JSON array gives an empty list. A missing required field, such as
     * provider_code, payment_type, amount or status, throws out of the loop, so no partial list is
     * returned.
     */
    private fun parseJsonTransactions(jsonStr: String): List<LiveTransactionDto> {
        val jsonArray = runCatching { JSONArray(jsonStr) }.getOrNull() ?: return emptyList()
        val list = mutableListOf<LiveTransactionDto>()

        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val historyArray = obj.optJSONArray("response_history")
            val historyList = mutableListOf<String>()
            if (historyArray != null) {
                for (j in 0 until historyArray.length()) {
                    historyList.add(historyArray.getString(j))
                }
            }
            // This runs for every row before the row is built, including when the cached feed is
            // parsed again.
            context?.let { mergeDetails(it, obj) }

            // isNull is also true for a missing key, so absent fields become null. The optString
            // fields also treat the text "null" as absent. An empty history becomes one default
            // line, attempt_count defaults to 1, retry_status to RETRY_AVAILABLE and read_status
            // to false.
            val dto = LiveTransactionDto(
                id = obj.getString(""),
                providerCode = obj.getString("provider_code"),
                paymentType = obj.getString("payment_type"),
                amount = obj.getInt("amount"),
                status = obj.getString("status"),
                customerName = if (obj.isNull("customer_name")) null else obj.getString("customer_name"),
                customerPhone = if (obj.isNull("customer_phone")) null else obj.getString("customer_phone"),
                offerName = if (obj.isNull("offer_name")) null else obj.getString("offer_name"),
                offerCode = if (obj.isNull("offer_code")) null else obj.getString("offer_code"),
                receivedAt = if (obj.isNull("received_at")) null else obj.getString("received_at"),
                arrivedAt = obj.optString("arrived_at").takeIf { it.isNotBlank() && it != "null" },
                ussdCode = if (obj.isNull("ussd_code")) null else obj.getString("ussd_code"),
                failureReason = if (obj.isNull("failure_reason")) null else obj.getString("failure_reason"),
                attemptCount = obj.optInt("attempt_count", 1),
                responseHistory = historyList.takeIf { it.isNotEmpty() } ?: listOf("USSD request executed."),
                mpesaMessage = if (obj.isNull("mpesa_message")) null else obj.getString("mpesa_message"),
                scheduledTime = if (obj.isNull("scheduled_time")) null else obj.getString("scheduled_time"),
                retryStatus = obj.optString("retry_status", "RETRY_AVAILABLE"),
                readStatus = obj.optBoolean("read_status", false),
                ussdPattern = obj.optString("ussd_pattern").takeIf { it.isNotBlank() && it != "null" }
                , finalOfferName = obj.optString("final_offer_name").takeIf { it.isNotBlank() && it != "null" },
                finalOfferPrice = if (obj.isNull("final_offer_price")) null else obj.optInt("final_offer_price")
                // An absent "attempts" key gives an empty list.
            , chainAttempts = obj.optJSONArray("attempts")?.let { aa ->
                    (0 until aa.length()).mapNotNull { k ->
                        val a = aa.optJSONObject(k) ?: return@mapNotNull null
                        // Attempts that are not JSON objects are skipped, and a null price stays
                        // null rather than 0.
                        ChainAttemptDto(
                            attempt = a.optInt("attempt"),
                            offerName = a.optString("offer_name").takeIf { it.isNotBlank() && it != "null" },
                            price = if (a.isNull("price")) null else a.optInt("price"),
                            state = a.optString("state"),
                            evidence = a.optString("evidence").takeIf { it.isNotBlank() && it != "null" }
                        )
                    }
                } ?: emptyList()
            )
            list.add(dto)
        }
        return list
    }
}
