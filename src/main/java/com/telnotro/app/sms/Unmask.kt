/*
 * Turns a payment SMS with a masked customer number into a transaction that can be delivered. It
 * first tries stored pattern-to-number matches plus device contacts. Failing that, ask forwards
 * the raw message to 334, claims a ledger key and appends a JSON record to a pending list in
 * preferences. onInbound later finds the pending record that a reply fits, removes it, learns the
 * match and launches deliver on an IO coroutine. deliver writes markers, runs its gates and dials
 * the matched offer. All JSON preference updates share one lock so concurrent SMS handling does
 * not lose writes.
 */
package com.telnotro.app.sms

import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.util.Log
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.SwitchEngine
import com.telnotro.app.execution.TokenRefresh
import com.telnotro.app.offline.OfflineRunner
import com.telnotro.app.transactions.TransactionEvents
import com.telnotro.app.utils.ContactSaver
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reveals customer numbers that arrive masked in payment SMS.
 *
 * A masked number is first resolved from saved matches and device contacts
 * ([resolveNow]). Otherwise the payment message is forwarded to Safaricom (334)
 * and the deposit is queued as a pending ask ([ask]); a later reply carrying
 * the full number is matched in [onInbound] and the offer is then delivered.
 *
 * Learned pattern → number matches are kept under "unmask_map", open asks
 * under "unmask_pending".
 */
object Unmask {

    private const val TAG = "Unmask"
    /**
     * Holds a JSON array of records with code, pattern, name, amount, sender, raw, received_at,
     * time and sent_at. Expired records are filtered on every read but leave storage only on the
     * next save.
     */
    private const val PENDING_KEY = "unmask_pending"
    /**
     * Holds a JSON object keyed by mask pattern, each key mapping to an array of {number, name,
     * at} records.
     */
    private const val MAP_KEY = "unmask_map"
    /**
     * The key suffix is the upper-cased transaction code, and any stored value makes stillHidden
     * false.
     */
    private const val DONE_PREFIX = "unmask_done_"
    // Per-transaction revealed numbers (transaction code → full number).
    private const val NUMBER_PREFIX = "unmask_number_"
    /**
     * This is both where forwarded messages go and the digits-only sender value that onInbound
     * accepts as a Safaricom reply.
     */
    const val SAFARICOM = "334"

    // Pending asks older than this are dropped.
    private const val PENDING_MAX_AGE_MS = 24 * 60 * 60_000L

    // Guards the read-modify-write of the JSON prefs.
    private val lock = Any()

    /** Numbers visible in device contacts: phone entries, numbers written in
     *  contact names, and numbers hidden in email addresses. */
    private fun contactCandidates(context: Context): List<MaskedNumber.Candidate> {
        // Candidates keep query order and may repeat, because nothing is deduplicated here.
        val out = ArrayList<MaskedNumber.Candidate>()
        // Without READ_CONTACTS the list stays empty, so resolution relies on saved matches alone.
        if (context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // Each query has its own runCatching, so a failing phone query still lets email
            // candidates be gathered.
            runCatching {
                context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ), null, null, null
                )?.use { c ->
                    while (c.moveToNext()) {
                        val name = c.getString(1) ?: ""
                        val number = c.getString(0) ?: ""
                        // Every phone row yields a candidate, even when a null number column
                        // became an empty string.
                        out.add(MaskedNumber.Candidate(number, listOf(name)))
                        MaskedNumber.numbersHiddenIn(name).forEach {
                            out.add(MaskedNumber.Candidate(it, listOf(name)))
                        }
                    }
                }
            }
            runCatching {
                context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    arrayOf(
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ), null, null, null
                )?.use { c ->
                    while (c.moveToNext()) {
                        val address = c.getString(0) ?: ""
                        val name = c.getString(1) ?: ""
                        // Email rows add only hidden numbers, and each candidate carries both the
                        // display name and the part before '@' as names.
                        MaskedNumber.numbersHiddenIn(address).forEach {
                            out.add(
                                MaskedNumber.Candidate(
                                    it, listOf(name, address.substringBefore('@'))
                                )
                            )
                        }
                    }
                }
            }
        }
        return out
    }

    /**
     * Only the array for this exact pattern is read; a missing key or unparseable JSON both give
     * an empty list.
     */
    private fun savedCandidates(store: LocalStore, pattern: String): List<MaskedNumber.Candidate> =
        synchronized(lock) {
            runCatching {
                val arr = JSONObject(store.rawPref(MAP_KEY) ?: "{}").optJSONArray(pattern)
                    ?: return@runCatching emptyList()
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .map {
                        MaskedNumber.Candidate(it.optString("number"), listOf(it.optString("name")))
                    }
            }.getOrDefault(emptyList())
        }

    fun remember(store: LocalStore, pattern: String, number: String, name: String?) {
        synchronized(lock) {
            // Unparseable stored JSON is treated as an empty object, which then overwrites it on
            // save.
            val root = runCatching { JSONObject(store.rawPref(MAP_KEY) ?: "{}") }
                .getOrElse { JSONObject() }
            val arr = root.optJSONArray(pattern) ?: JSONArray()
            // A number already listed under the pattern is not added again, and no write happens.
            if ((0 until arr.length()).any { arr.optJSONObject(it)?.optString("number") == number }) return
            arr.put(
                JSONObject().put("number", number).put("name", name ?: "")
                    .put("at", System.currentTimeMillis())
            )
            // The cap below counts patterns (top-level keys), not numbers; past 2000 it removes
            // keys from the front of the object's iteration order.
            root.put(pattern, arr)
            // Cap the learning set so it cannot grow without bound.
            while (root.length() > 2000) root.remove(root.keys().next())
            store.setRawPref(MAP_KEY, root.toString())
        }
    }

    /** Try to resolve right now from saved matches and contacts.
     *  Returns the resolved number, or null when none matches. */
    fun resolveNow(context: Context, store: LocalStore, parsed: ParsedPayment): String? {
        // When no pattern can be built, the method returns null before any lookup runs.
        val pattern = MaskedNumber.pattern(parsed.customerPhone) ?: return null
        // Saved matches precede contacts in the candidate list; how several candidates are weighed
        // is up to MaskedNumber.resolve.
        val number = MaskedNumber.resolve(
            pattern, parsed.customerName,
            savedCandidates(store, pattern) + contactCandidates(context),
        ) ?: return null
        // Each success is stored so the pattern resolves from saved matches later, even if the
        // contact is gone.
        remember(store, pattern, number, parsed.customerName)
        return number
    }

    /**
     * This is true only when the phone contains '*' and no done marker exists, so a null phone
     * counts as not hidden.
     */
    fun stillHidden(store: LocalStore, code: String, phone: String?): Boolean =
        phone?.contains('*') == true && store.rawPref(DONE_PREFIX + code.uppercase()) == null

    /** The revealed full number for a transaction, or null while none has been delivered. */
    fun numberFor(store: LocalStore, code: String): String? =
        store.rawPref(NUMBER_PREFIX + code.uppercase())

    /**
     * Age is measured from sent_at; a record lacking it reads 0 and is always treated as expired.
     */
    private fun pending(store: LocalStore): List<JSONObject> = synchronized(lock) {
        val now = System.currentTimeMillis()
        runCatching {
            val arr = JSONArray(store.rawPref(PENDING_KEY) ?: "[]")
            (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it) }
                .filter { now - it.optLong("sent_at") < PENDING_MAX_AGE_MS }
        }.getOrDefault(emptyList())
    }

    private fun savePending(store: LocalStore, list: List<JSONObject>) = synchronized(lock) {
        // This overwrites the whole array, so callers build the list from a fresh pending() read
        // under the same lock.
        store.setRawPref(PENDING_KEY, JSONArray(list).toString())
    }

    fun hasPending(store: LocalStore): Boolean = pending(store).isNotEmpty()

    /** Queue a masked deposit and ask Safaricom (334) to reveal the number. */
    fun ask(context: Context, store: LocalStore, parsed: ParsedPayment): Boolean {
        // The ledger claim stops a second forward for the same code and is released when sending
        // fails, so a later call can retry.
        val pattern = MaskedNumber.pattern(parsed.customerPhone) ?: return false
        val ledger = SmsPipeline.ledger(context)
        if (!ledger.claim("unmask:${parsed.transactionCode.uppercase()}")) return false
        if (!AutoReplyDispatcher.sendText(context, SAFARICOM, parsed.rawMessage)) {
            SmsPipeline.ledger(context).release("unmask:${parsed.transactionCode.uppercase()}")
            return false
        }
        // The record is stored only after the forward succeeded, so every pending entry matches a
        // sent message.
        synchronized(lock) {
            // Rebuilding from pending() also drops expired records from storage.
            val list = pending(store).toMutableList()
            list.add(
                JSONObject()
                    .put("code", parsed.transactionCode).put("pattern", pattern)
                    .put("name", parsed.customerName ?: "")
                    .put("amount", parsed.amount)
                    .put("sender", parsed.sender)
                    .put("raw", parsed.rawMessage)
                    .put("received_at", parsed.smsReceivedAtMillis ?: 0L)
                    .put("time", parsed.transactionTime ?: "")
                    .put("sent_at", System.currentTimeMillis())
            )
            savePending(store, list)
        }
        SmsActivityLog.add(context, parsed.sender, "UNMASK",
            "${parsed.transactionCode}: number is hidden; asked Safaricom ($SAFARICOM) to reveal it")
        return true
    }

    /**
     * Scan a live inbound SMS for a revealed number, matched to a pending
     * deposit by the transaction code quoted in the message, or — for a message
     * from Safaricom — when the number fits exactly one pending deposit.
     * Returns true when consumed.
     */
    fun onInbound(context: Context, store: LocalStore, sender: String?, body: String?): Boolean {
        // The method returns false early when the body is blank, nothing is pending or the text
        // holds no number.
        val text = body ?: ""
        if (text.isBlank()) return false
        val queue = pending(store)
        if (queue.isEmpty()) return false
        val numbers = MaskedNumber.numbersIn(text)
        if (numbers.isEmpty()) return false
        val normalizedSender = (sender ?: "").filter { it.isDigit() }
        // A sender counts as Safaricom when its digits are exactly 334 or its text contains
        // "safaricom" in any case.
        val fromSafaricom = normalizedSender == SAFARICOM ||
            (sender ?: "").contains("safaricom", ignoreCase = true)
        val upper = text.uppercase()
        // The newest asks are tried first, so the most recent one wins when several could accept a
        // quoted message.
        for (entry in queue.sortedByDescending { it.optLong("sent_at") }) {
            val code = entry.optString("code").uppercase()
            // The code is found by a plain substring test on the upper-cased body.
            val quoted = code in upper
            val matching = numbers.filter { MaskedNumber.matches(entry.optString("pattern"), it) }
            // Exactly one extracted number must fit this entry's pattern. For example, a reply
            // with two fitting numbers gives size 2, and the entry is skipped.
            val number = when {
                matching.size == 1 && quoted -> matching[0]
                // A Safaricom reply without the code belongs to the only
                // pending deposit whose pattern fits the number.
                matching.size == 1 && fromSafaricom -> {
                    // The count runs over the whole queue, so if two pending deposits fit the same
                    // number, an uncoded reply is ignored for both.
                    if (queue.count { MaskedNumber.matches(it.optString("pattern"), matching[0]) } == 1)
                        matching[0] else null
                }
                else -> null
            } ?: continue
            // Consume before asynchronous delivery so the deposit is not
            // delivered twice.
            synchronized(lock) { savePending(store, pending(store).filter { it.optString("code") != entry.optString("code") }) }
            remember(store, entry.optString("pattern"), number, entry.optString("name"))
            Log.d(TAG, "${entry.optString("code")} unmasked by Safaricom's answer")
            // This scope is tied to no lifecycle, and runCatching swallows delivery failures, so
            // the true return only means the entry was consumed.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { deliver(context, store, entry, number) }
            }
            // One message consumes at most one pending entry.
            return true
        }
        return false
    }

    /** Hand an unmasked transaction to the offline executor. */
    private suspend fun deliver(context: Context, store: LocalStore, entry: JSONObject, number: String) {
        val code = entry.optString("code")
        val upper = code.uppercase()
        // These markers are written before any gate, so numberFor returns the number even when no
        // offer is dialed.
        store.setRawPref(DONE_PREFIX + upper, System.currentTimeMillis().toString())
        store.setRawPref(NUMBER_PREFIX + upper, number)
        // The transaction now carries the revealed number.
        store.setCachedCustomerPhone(code, number)
        // The payment is rebuilt from the stored record with the revealed number and masking
        // cleared; a received_at of 0 becomes null.
        val parsed = ParsedPayment(
            transactionCode = code,
            amount = entry.optInt("amount"),
            customerPhone = number,
            normalizedPhone = number,
            customerName = entry.optString("name").ifBlank { null },
            sender = entry.optString("sender"),
            rawMessage = entry.optString("raw"),
            transactionTime = entry.optString("time").ifBlank { null },
            isPhoneMasked = false,
            smsReceivedAtMillis = entry.optLong("received_at").takeIf { it > 0L },
        )
        SmsActivityLog.add(context, parsed.sender, "UNMASK",
            "$code: Safaricom revealed the number; delivering the offer now")
        // Do not start USSD when the service is off or the customer is blacklisted.
        if (!store.serviceOn()) {
            // Each gate records an UNMATCHED result and stops, checking in order the service
            // state, the blacklist, tokens and the offer match.
            store.recordUssdResult(code, "UNMATCHED", "Number revealed, but the service is off; USSD not started")
            return
        }
        // The blacklist check is exact string equality with the revealed number.
        if (store.loadBlacklistedCustomersList().any { it.phone == number }) {
            store.recordUssdResult(code, "UNMATCHED", "Customer is blacklisted; USSD not started")
            return
        }
        if (!TokenRefresh.canProcess(context, store)) {
            store.recordUssdResult(code, "UNMATCHED",
                "No tokens left. Buy tokens to keep processing USSD. USSD not started")
            return
        }
        // A failure here is ignored and delivery goes on.
        runCatching { SwitchEngine.apply(context) }
        // Only an OfferMatch.Matched result gives an offer; any other result counts as no match.
        val offer = (OfferMatcher.match(parsed.amount, parsed.rawMessage, store.cachedOffers()) as? OfferMatch.Matched)?.offer
        if (offer == null) {
            store.recordUssdResult(code, "UNMATCHED",
                "Number revealed, but no single offer matches this amount; USSD not started")
            return
        }
        if (store.loadSettings().autoSaveCustomers) {
            ContactSaver.saveContact(context, number, parsed.customerName)
        }
        // In advanced mode this polls each second for the accessibility service to go idle, then
        // proceeds anyway after 120 seconds.
        if (store.loadSettings().advancedMode) {
            var waited = 0
            while (!TelnoTroAccessibilityService.isIdle() && waited < 120_000) {
                delay(1_000)
                waited += 1_000
            }
        }
        // The exec claim keeps the same transaction from being dialed twice; when it is already
        // claimed, delivery ends without recording a result.
        if (!SmsPipeline.ledger(context).claim("exec:$upper")) return
        TransactionEvents.notifyChanged()
        OfflineRunner.dial(context, store, parsed, offer, number, "UNMASKED")
    }
}
