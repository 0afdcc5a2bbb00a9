/*
 * Keeps the app's local state in one private SharedPreferences file and a local database:
 * settings, the offline payment queue, cached receipts and offers, per-offer and per-customer
 * lists, USSD outcomes and the token balance. Most lists are stored as JSON strings and changed by
 * load, modify and save: a single-item save or delete reads the whole list, edits it in memory and
 * writes all of it back. Receipts and offers are kept as rows in LocalDb, and LocalDbCodec
 * converts them to and from JSON array strings. The queue and most other state stay in prefs.
 * Writes to the queue and to the receipt cache are serialized on a lock shared by every instance.
 * A SUCCESSFUL USSD result moves from the receipt into LocalLedger and becomes a token use decided
 * by TokenGate.
 */
package com.telnotro.app.data

import android.content.Context

import com.telnotro.app.execution.TokenGate
import com.telnotro.app.maintenance.KeepAlive
import com.telnotro.app.model.AppSettings
import com.telnotro.app.model.OfferSettings
import com.telnotro.app.network.OfferDto
import com.telnotro.app.sim.SimLines
import com.telnotro.app.sms.ParsedPayment
import com.telnotro.app.transactions.PendingExpiry
import com.telnotro.app.utils.TransactionTime

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance opens its own prefs handle and database handle. The migration flag, the offer memo
 * and the queue lock live in the companion, so all instances share them.
 */
class LocalStore(context: Context) {
    // Prefer the application context over the caller's.
    private val appContext = (context.applicationContext ?: context).also { SecretBox.init(it) }
    /**
     * The prefs file comes from the passed context rather than appContext. Every key read or
     * written below lives in this one private file.
     */
    private val prefs = context.getSharedPreferences("telnotro", Context.MODE_PRIVATE)

    // The local database; legacy prefs caches are migrated into it once per process.
    private val db: LocalDb = SqliteLocalDb.of(appContext)
    /**
     * Runs only while the companion flag is false, so the migration is attempted at most once per
     * process. The codec gets a reader and a remover over prefs, so it can delete each legacy key
     * it moves. runCatching swallows any failure and migrated is still set to true afterwards, so
     * a failed migration is not retried until the process restarts.
     */
    init {
        if (!migrated) {
            runCatching {
                LocalDbCodec.migrate(db, { prefs.getString(it, null) }) { prefs.edit().remove(it).apply() }
            }
            migrated = true
        }
    }

    /**
     * Builds AppSettings from separate keys, each with its own default when the key is absent. On
     * a fresh install both SIMs receive, USSD and replies use SIM 1, and only SIM 1 sends
     * auto-replies. The two phone sets are stored as comma-joined strings and are split back by
     * csvSet.
     */
    fun loadSettings(): AppSettings =
        AppSettings(
            ownerName = prefs.getString("owner_name", "").orEmpty(),
            receiveOnSim1 = prefs.getBoolean("receive_sim1", true),
            receiveOnSim2 = prefs.getBoolean("receive_sim2", true),
            ussdSim = prefs.getInt("ussd_sim", 1),
            ussdBoth = prefs.getBoolean("ussd_both", true),
            sendAutoRepliesSim1 = prefs.getBoolean("send_autoreplies_sim1", true),
            sendAutoRepliesSim2 = prefs.getBoolean("send_autoreplies_sim2", false),
            autoReplySim = prefs.getInt("reply_sim", 1),
            processMpesa = prefs.getBoolean("process_mpesa", true),
            processTill = prefs.getBoolean("process_till", true),
            processPaybill = prefs.getBoolean("process_paybill", true),
            processSiteLink = prefs.getBoolean("process_sitelink", true),
            authorizedSenders = csvSet(prefs.getString("authorized", "")),
            autoSaveCustomers = prefs.getBoolean("autosave", true),
            blacklistedCustomers = csvSet(prefs.getString("blacklist", "")),
            hybridPortal = prefs.getBoolean("hybrid_portal", false),
            engageBot = prefs.getBoolean("engage_bot", false),
            advancedMode = prefs.getBoolean("advanced_mode", true),
        )

    /**
     * Writes every field back in one editor with apply(), so the in-memory prefs change at once
     * and the disk write follows. Sets are joined with commas, so a value that contains a comma
     * comes back from loadSettings as two entries.
     */
    fun saveSettings(s: AppSettings) {
        prefs.edit()
            .putString("owner_name", s.ownerName)
            .putBoolean("receive_sim1", s.receiveOnSim1)
            .putBoolean("receive_sim2", s.receiveOnSim2)
            .putInt("ussd_sim", s.ussdSim)
            .putBoolean("ussd_both", s.ussdBoth)
            .putBoolean("send_autoreplies_sim1", s.sendAutoRepliesSim1)
            .putBoolean("send_autoreplies_sim2", s.sendAutoRepliesSim2)
            .putInt("reply_sim", s.autoReplySim)
            .putBoolean("process_mpesa", s.processMpesa)
            .putBoolean("process_till", s.processTill)
            .putBoolean("process_paybill", s.processPaybill)
            .putBoolean("process_sitelink", s.processSiteLink)
            .putString("authorized", s.authorizedSenders.joinToString(","))
            .putBoolean("autosave", s.autoSaveCustomers)
            .putString("blacklist", s.blacklistedCustomers.joinToString(","))
            .putBoolean("hybrid_portal", s.hybridPortal)
            .putBoolean("engage_bot", s.engageBot)
            .putBoolean("advanced_mode", s.advancedMode)
            // Legacy key; dropped on every save.
            .remove("express_ussd_code")
            .apply()
    }

    fun serviceOn(): Boolean = prefs.getBoolean("service_on", true)
    /**
     * apply() updates the in-memory prefs before it returns. A prefs read inside KeepAlive.sync,
     * called next, therefore sees the new flag.
     */
    fun setServiceOn(value: Boolean) {
        prefs.edit().putBoolean("service_on", value).apply()
        KeepAlive.sync(appContext)
    }
    fun setLastTransactionCode(code: String) = prefs.edit().putString("last_tx", code).apply()

    // Tokens stored unsealed are re-sealed in place on first read
    // (SecretBox.isEncrypted).
    fun deviceToken(): String? {
        // Returns null when nothing is stored or when SecretBox.open cannot read the stored value.
        // In both cases the stored value is left as it is.
        val stored = prefs.getString("device_token", null) ?: return null
        val token = SecretBox.open(stored) ?: return null
        if (!SecretBox.isEncrypted(stored)) setDeviceToken(token)
        return token
    }

    fun setDeviceToken(token: String) {
        // Only the sealed form is ever written. deviceToken relies on this when it re-seals values
        // that were stored unsealed.
        prefs.edit().putString("device_token", SecretBox.seal(token)).apply()
    }
    fun lastTransactionCode(): String? = prefs.getString("last_tx", null)

    fun cacheDashboard(json: String) = prefs.edit().putString("dashboard_cache", json).apply()
    fun cachedDashboard(): String? = prefs.getString("dashboard_cache", null)
    /**
     * Does not store the balance as given. It delegates to saveTokenBalance, which passes the
     * balance through TokenGate.localBalance first.
     */
    fun saveCachedTokenBalance(balance: Int) = saveTokenBalance(balance)
    // Pop-up duration in seconds, clamped to 3..30 on save.
    fun popupTimeoutSec(): Int = prefs.getInt("popup_timeout_sec", 8)
    /**
     * Example: 45 is stored as 30 and 1 is stored as 3. The getter does not clamp, and it returns
     * 8 until a value has been saved.
     */
    fun setPopupTimeoutSec(sec: Int) {
        prefs.edit().putInt("popup_timeout_sec", sec.coerceIn(3, 30)).apply()
    }

    fun cachedTokenBalance(): Int = prefs.getInt("cached_token_balance", 0)
    /**
     * Replaces the whole transaction set in the database with the rows parsed from jsonStr. It is
     * not a merge, so callers pass the full list.
     */
    fun saveCachedTransactions(jsonStr: String) {
        // Stored as rows in the local database.
        db.replaceTransactions(LocalDbCodec.transactionsToRows(jsonStr))
    }

    /** One cached receipt by id, or null. */
    fun cachedTransactionRow(id: String): JSONObject? = runCatching {
        // Any parse failure gives null. Non-object entries are skipped, and the first row whose id
        // matches wins.
        val arr = JSONArray(cachedTransactionsJson() ?: "[]")
        (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it) }
            .firstOrNull { it.optString("id") == id }
    }.getOrNull()

    /** Insert-or-replace a single transaction receipt in the local cache. */
    fun upsertCachedTransaction(row: JSONObject) = synchronized(QUEUE_LOCK) {
        // An unreadable cache is treated as empty. The write below then keeps only the new row.
        val arr = runCatching { JSONArray(cachedTransactionsJson() ?: "[]") }.getOrNull() ?: JSONArray()
        // The new row goes first, and cached rows with the same id are dropped. optString gives ""
        // for a missing id, so a row without an id also removes every cached row without an id.
        val out = JSONArray().put(row)
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            if (item.optString("id") != row.optString("id")) out.put(item)
        }
        saveCachedTransactions(out.toString())
    }
    /**
     * Null when loadTransactions returns null. Otherwise the rows are rendered back into a JSON
     * array string by LocalDbCodec.
     */
    fun cachedTransactionsJson(): String? =
        db.loadTransactions()?.let { LocalDbCodec.toArray(it) }

    fun saveCachedSubscriptionStatus(dailyActive: Boolean, expiry: String?) {
        // A null expiry is stored as "", and cachedExpiry maps a blank value back to null, so null
        // survives the round trip.
        prefs.edit()
            .putBoolean("cached_daily_active", dailyActive)
            .putString("cached_expiry", expiry ?: "")
            .apply()
    }

    fun cachedDailyActive(): Boolean = prefs.getBoolean("cached_daily_active", false)
    fun cachedExpiry(): String? = prefs.getString("cached_expiry", "")?.takeIf { it.isNotBlank() }

    // Last known airtime balance and when it was saved.
    fun saveLastBalance(b: Int) = prefs.edit()
        .putInt("airtime_balance_last", b).putLong("airtime_balance_at", System.currentTimeMillis()).apply()
    /**
     * 0 means no balance has been saved yet. lastBalance returns -1 in the same case.
     */
    fun lastBalanceAt(): Long = prefs.getLong("airtime_balance_at", 0L)
    fun lastBalance(): Int = prefs.getInt("airtime_balance_last", -1)

    // Visibility toggles for the airtime balance and airtime used cards.
    fun hideAirtimeBalance(): Boolean = prefs.getBoolean("hide_airtime_balance", false)
    fun setHideAirtimeBalance(v: Boolean) = prefs.edit().putBoolean("hide_airtime_balance", v).apply()
    fun hideAirtimeUsed(): Boolean = prefs.getBoolean("hide_airtime_used", false)
    fun setHideAirtimeUsed(v: Boolean) = prefs.edit().putBoolean("hide_airtime_used", v).apply()

    // Per-SIM balances from the last read of each line; -1 until read.
    fun saveSim1Balance(b: Int) = prefs.edit().putInt("airtime_balance_sim1", b).apply()
    fun getSim1Balance(): Int = prefs.getInt("airtime_balance_sim1", -1)
    fun saveSim2Balance(b: Int) = prefs.edit().putInt("airtime_balance_sim2", b).apply()
    fun getSim2Balance(): Int = prefs.getInt("airtime_balance_sim2", -1)

    // Maps transaction_code -> raw M-Pesa message, keeping the newest 300.
    fun rememberRawMessage(code: String, raw: String) {
        // A blank code or blank text is ignored. A stored map that cannot be parsed is replaced by
        // an empty one, so earlier entries are lost on this write.
        if (code.isBlank() || raw.isBlank()) return
        val map = runCatching { JSONObject(prefs.getString("raw_sms_by_code", "{}")) }.getOrNull() ?: JSONObject()
        map.remove(code)   // re-put keeps the newest last → eviction drops the oldest
        map.put(code, raw)
        // Eviction relies on the JSONObject keeping keys in insertion order. Example: with 301
        // entries after the put, the first key, the one stored longest ago, is removed and 300
        // remain.
        while (map.length() > 300) {
            val oldest = map.keys().next()
            map.remove(oldest)
        }
        prefs.edit().putString("raw_sms_by_code", map.toString()).apply()
    }

    fun rawMessageFor(code: String): String? =
        runCatching { JSONObject(prefs.getString("raw_sms_by_code", "{}")).optString(code, "") }
            .getOrNull()?.takeIf { it.isNotBlank() }

    /** Queue a payment for later delivery and add an UNMATCHED local receipt
     *  for it. A code already in the queue is left untouched. */
    fun queuePayment(payment: ParsedPayment) {
        // Falls back to the current time as an ISO-8601 UTC instant from Instant.toString. The
        // same value is written into both the queue entry and the receipt.
        val arrivedAt = payment.arrivedAt
            ?: java.time.Instant.ofEpochMilli(System.currentTimeMillis()).toString()

        // A queued payment is never overwritten. The queue is committed
        // before the receipt cache is touched.
        synchronized(QUEUE_LOCK) {
            // The queue is read inside the lock, so the duplicate check and the append act as one
            // step for all instances. A code already queued returns at once, and the raw message,
            // the queue and the receipt are not touched.
            val queue = JSONArray(prefs.getString("offline_payment_queue", "[]"))
            for (i in 0 until queue.length()) {
                if (queue.optJSONObject(i)?.optString("transaction_code") == payment.transactionCode) {
                    return
                }
            }
            // Keep the raw M-Pesa message for later lookup.
            rememberRawMessage(payment.transactionCode, payment.rawMessage)
            queue.put(JSONObject().apply {
                put("transaction_code", payment.transactionCode)
                put("amount", payment.amount)
                // JSONObject.put with a null value removes the key. A null phone or customer name
                // is therefore simply absent and reads back as blank, which pendingPayments turns
                // into null.
                put("phone", payment.customerPhone)
                payment.accountNumber?.let { put("account_number", it) }
                put("customer_name", payment.customerName)
                put("sender", payment.sender)
                put("raw_message", payment.rawMessage)
                // JSONObject.NULL keeps the key present. pendingPayments checks isNull so that
                // this value reads back as null and not as text.
                put("transaction_time", payment.transactionTime ?: JSONObject.NULL)
                put("arrived_at", arrivedAt)
            })
            prefs.edit().putString("offline_payment_queue", queue.toString()).commit()   // durable before the cache write

            // Immediate local receipt; it always starts UNMATCHED.
            val arr = JSONArray(cachedTransactionsJson() ?: "[]")
            val row = JSONObject().apply {
                // The id is local_ followed by the code. removeTransactionsLocally matches ids of
                // this form against queued codes.
                put("id", "local_${payment.transactionCode}")
                put("provider_code", payment.transactionCode)
                put("payment_type", payment.paymentType)
                put("amount", payment.amount)
                put("status", "UNMATCHED")
                put("customer_name", payment.customerName)
                put("customer_phone", payment.customerPhone)
                put("offer_name", JSONObject.NULL)
                put("arrived_at", arrivedAt)
                // The M-Pesa-stated time, else the SMS receive time, else the
                // app clock — tagged by source.
                put("received_at", payment.transactionTime
                    ?: payment.smsReceivedAtMillis?.let { TransactionTime.toIsoUtc(it) }
                    ?: TransactionTime.toIsoUtc(System.currentTimeMillis()))
                // Example: with no stated time and a receive time of 1000 ms, received_at becomes
                // TransactionTime.toIsoUtc(1000) and time_source becomes sms_received_time.
                put("time_source", when {
                    payment.transactionTime != null -> "sms_transaction_time"
                    payment.smsReceivedAtMillis != null -> "sms_received_time"
                    else -> "app_clock"
                })
                put("mpesa_message", payment.rawMessage)
            }
            // The new receipt goes first. Any cached row with the same provider code, whether
            // local or not, is replaced by it.
            val merged = JSONArray()
            merged.put(row)
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                if (item.optString("provider_code") != payment.transactionCode) merged.put(item)
            }
            saveCachedTransactions(merged.toString())
        }
    }

    /** Sets the customer phone on every cached transaction with this
     *  provider code; unreadable caches are left alone. */
    fun setCachedCustomerPhone(code: String, phone: String) {
        synchronized(QUEUE_LOCK) {
            // Every row with this code is updated, not only the first. Nothing is written when no
            // row matched.
            val arr = runCatching { JSONArray(cachedTransactionsJson() ?: "[]") }.getOrNull() ?: return
            var changed = false
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                if (item.optString("provider_code") == code) {
                    item.put("customer_phone", phone)
                    changed = true
                }
            }
            if (changed) saveCachedTransactions(arr.toString())
        }
    }

    fun pendingPayments(): List<ParsedPayment> {
        // Reads without QUEUE_LOCK, so it sees the last committed queue. A queue that cannot be
        // parsed throws here.
        val arr = JSONArray(prefs.getString("offline_payment_queue", "[]"))
        return (0 until arr.length()).mapNotNull { index ->
            val item = arr.optJSONObject(index) ?: return@mapNotNull null
            // Only the fields that queuePayment and replacePendingPayments store are restored, and
            // blank strings become null. A missing amount reads as 0. The payment type and the SMS
            // receive time are not kept in the queue, so they are not restored.
            ParsedPayment(
                transactionCode = item.optString("transaction_code"),
                amount = item.optInt("amount"),
                customerPhone = item.optString("phone").takeIf { it.isNotBlank() },
                customerName = item.optString("customer_name").takeIf { it.isNotBlank() },
                sender = item.optString("sender"),
                rawMessage = item.optString("raw_message"),
                transactionTime = item.optString("transaction_time").takeIf { it.isNotBlank() && !item.isNull("transaction_time") },
                arrivedAt = item.optString("arrived_at").takeIf { it.isNotBlank() },
                accountNumber = item.optString("account_number").takeIf { it.isNotBlank() },
            )
        }
    }

    // Every queue mutation is serialized on QUEUE_LOCK.
    fun removePendingPayments(codes: Set<String>) {
        synchronized(QUEUE_LOCK) {
            // Non-object entries are dropped as well, because only kept objects are copied across.
            // commit() makes the shortened queue durable before the method returns.
            val queue = JSONArray(prefs.getString("offline_payment_queue", "[]"))
            val kept = JSONArray()
            for (i in 0 until queue.length()) {
                val item = queue.optJSONObject(i) ?: continue
                if (item.optString("transaction_code") !in codes) kept.put(item)
            }
            prefs.edit().putString("offline_payment_queue", kept.toString()).commit()
        }
    }

    /** Rewrites the entire offline queue with specified payment objects. */
    fun replacePendingPayments(payments: List<ParsedPayment>) {
        // commit(), not apply(): the rewritten queue is written synchronously.
        synchronized(QUEUE_LOCK) {
            // Rebuilds the whole queue from the list, in list order. An empty list leaves an empty
            // queue.
            val array = JSONArray()
            for (p in payments) {
                array.put(JSONObject().apply {
                    put("transaction_code", p.transactionCode)
                    put("amount", p.amount)
                    put("phone", p.customerPhone)
                    p.accountNumber?.let { put("account_number", it) }
                    put("customer_name", p.customerName)
                    put("sender", p.sender)
                    put("raw_message", p.rawMessage)
                    put("transaction_time", p.transactionTime ?: JSONObject.NULL)
                    // Keep the original arrival instant through the rewrite.
                    p.arrivedAt?.let { put("arrived_at", it) }
                })
            }
            prefs.edit().putString("offline_payment_queue", array.toString()).commit()
        }
    }

    /**
     * Each offer becomes one JSON object, and the array is converted to database rows. The
     * catalogue is fully replaced, so offers missing from the list are gone afterwards.
     */
    fun saveCachedOffers(offers: List<OfferDto>) {
        val array = JSONArray()
        for (o in offers) {
            array.put(JSONObject().apply {
                put("id", o.id); put("code", o.code); put("name", o.name)
                put("price", o.price); put("product", o.product); put("validity", o.validity)
                // active is derived from status, not copied from the DTO's own flag. Any status
                // other than Disabled is stored as true.
                put("buy_rule", o.buyRule); put("active", o.status != "Disabled")
                put("commission", o.commission)
                put("status", o.status)
                put("dialing_sim", o.dialingSim)
                put("sync_state", o.syncState)
                put("ussd_pattern", o.ussdPattern)
                put("smart_offer_id", o.smartOfferId)
                put("route_config", o.routeConfig)
            })
        }
        // Replace the catalogue and drop the in-memory copy.
        offerCache = null
        // The memo is cleared both before and after the write. A read that filled the memo while
        // the rows were being replaced is discarded too, and the next cachedOffers reloads from
        // the database.
        db.replaceOffers(LocalDbCodec.offersToRows(array.toString()))
        offerCache = null
    }

    fun cachedOffers(): List<OfferDto> {
        // Reuse the in-memory copy only when it was read from this database.
        val memo = offerCache
        // The memo lives in the companion and is shared by all instances. The identity check means
        // a list read through another database object is not reused, and the catalogue is
        // reloaded.
        if (memo != null && memo.first === db) return memo.second
        val loaded = parseOffers()
        offerCache = db to loaded
        return loaded
    }

    /**
     * id, name, product and price use the throwing getters. A row missing any of them makes this
     * method, and so cachedOffers, throw. Other fields fall back to defaults, and a missing active
     * flag is taken from status.
     */
    private fun parseOffers(): List<OfferDto> {
        val json = db.loadOffers()?.let { LocalDbCodec.toArray(it) }
        if (!json.isNullOrBlank()) {
            val array = JSONArray(json)
            return (0 until array.length()).mapNotNull { index ->
                val o = array.optJSONObject(index) ?: return@mapNotNull null
                val status = o.optString("status", "Available")
                val active = o.optBoolean("active", status != "Disabled")
                OfferDto(
                    id = o.getString("id"), code = o.optString("code", ""), name = o.getString("name"),
                    price = o.getInt("price"), product = o.getString("product"),
                    validity = o.optString("validity", "1 day"), buyRule = o.optString("buy_rule", "Manual"),
                    active = active, commission = o.optDouble("commission", 0.0),
                    status = status,
                    dialingSim = SimLines.normalizeLine(o.optInt("dialing_sim", 1)),
                    syncState = o.optString("sync_state", "legacy"),
                    ussdPattern = o.optString("ussd_pattern", ""),
                    smartOfferId = o.optString("smart_offer_id", ""),
                    routeConfig = o.optString("route_config", "")
                )
            }
        }
        // With no stored offers, three seed offers are returned but not written to the database. A
        // later saveOfferLocally or deleteOfferLocally saves them together with its change.
        return listOf(
            OfferDto("d1", "*188*6*1*1#", "250MB Daily", 20, "Data", "24 Hours", "Manual", true, 0.0, "Available", 1, "seed"),
            OfferDto("m1", "*188*6*2*1#", "45 Minutes", 22, "Minutes", "3 Hours", "Manual", true, 0.0, "Available", 1, "seed"),
            OfferDto("s1", "*188*6*3*1#", "100 SMS", 10, "SMS", "24 Hours", "Manual", true, 0.0, "Available", 1, "seed")
        )
    }

    /** Insert or replace an offer in the local catalogue; new offers go first. */
    fun saveOfferLocally(offer: OfferDto) {
        // An offer with a matching id is replaced at its position. A new offer is inserted at
        // index 0.
        val list = cachedOffers().toMutableList()
        val index = list.indexOfFirst { it.id == offer.id }
        if (index >= 0) {
            list[index] = offer
        } else {
            list.add(0, offer)
        }
        saveCachedOffers(list)
    }

    fun deleteOfferLocally(id: String) {
        // An id that is not found still rewrites the catalogue. On an empty database this persists
        // the seed offers.
        val list = cachedOffers().toMutableList()
        val filtered = list.filter { it.id != id }
        saveCachedOffers(filtered)
    }

    fun saveOfferSettings(s: OfferSettings) {
        val obj = JSONObject().apply {
            put("offerId", s.offerId)
            put("autoReschedule", s.autoReschedule)
            put("ussdTimeoutSec", s.ussdTimeoutSec)
            put("autoRetry", s.autoRetry)
            put("retryIntervalMin", s.retryIntervalMin)
            put("numberOfRetries", s.numberOfRetries)
            put("autoRetryConnectionProblems", s.autoRetryConnectionProblems)
            put("strictMode", s.strictMode)
            put("actionConfig", s.actionConfig)
        }
        // One prefs key per offer id. Saving settings for one offer does not touch any other
        // offer's settings.
        prefs.edit().putString("offer_settings_${s.offerId}", obj.toString()).apply()
    }

    fun loadOfferSettings(offerId: String): OfferSettings {
        val raw = prefs.getString("offer_settings_$offerId", null)
        // With no entry, OfferSettings gets only offerId and keeps its own defaults. Malformed
        // JSON throws from the JSONObject constructor. Stored fields default one by one, so a
        // missing ussdTimeoutSec reads as 30 and a missing numberOfRetries reads as 3.
        if (raw.isNullOrBlank()) return OfferSettings(offerId = offerId)
        val obj = JSONObject(raw)
        return OfferSettings(
            offerId = obj.optString("offerId", offerId),
            autoReschedule = obj.optBoolean("autoReschedule", false),
            ussdTimeoutSec = obj.optInt("ussdTimeoutSec", 30),
            autoRetry = obj.optBoolean("autoRetry", true),
            retryIntervalMin = obj.optInt("retryIntervalMin", 1),
            numberOfRetries = obj.optInt("numberOfRetries", 3),
            autoRetryConnectionProblems = obj.optBoolean("autoRetryConnectionProblems", true),
            strictMode = obj.optBoolean("strictMode", false),
            actionConfig = obj.optString("actionConfig", "None")
        )
    }

    fun saveScheduledRenewals(renewals: List<com.telnotro.app.model.ScheduledRenewal>) {
        val array = JSONArray()
        for (r in renewals) {
            val obj = JSONObject().apply {
                put("id", r.id)
                put("customerPhone", r.customerPhone)
                put("offerId", r.offerId)
                put("offerName", r.offerName)
                put("scheduledDateTime", r.scheduledDateTime)
                put("scheduledTimestamp", r.scheduledTimestamp)
                put("autoRenew", r.autoRenew)
                put("daysCount", r.daysCount)
                put("status", r.status)
                put("createdAt", r.createdAt)
                // A null lastResult is stored as "", and loadScheduledRenewals maps a blank value
                // back to null.
                put("lastResult", r.lastResult ?: "")
            }
            array.put(obj)
        }
        prefs.edit().putString("auto_renewals_list", array.toString()).apply()
    }

    fun loadScheduledRenewals(): List<com.telnotro.app.model.ScheduledRenewal> {
        // No stored list gives an empty list. id, customerPhone, offerId, offerName and
        // scheduledDateTime use getString, so a row missing one of them throws. Missing timestamps
        // default to the time of loading.
        val raw = prefs.getString("auto_renewals_list", null) ?: return emptyList()
        val array = JSONArray(raw)
        val list = mutableListOf<com.telnotro.app.model.ScheduledRenewal>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            list.add(
                com.telnotro.app.model.ScheduledRenewal(
                    id = obj.getString("id"),
                    customerPhone = obj.getString("customerPhone"),
                    offerId = obj.getString("offerId"),
                    offerName = obj.getString("offerName"),
                    scheduledDateTime = obj.getString("scheduledDateTime"),
                    scheduledTimestamp = obj.optLong("scheduledTimestamp", System.currentTimeMillis()),
                    autoRenew = obj.optBoolean("autoRenew", false),
                    daysCount = obj.optInt("daysCount", 1),
                    status = obj.optString("status", "PENDING"),
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    lastResult = obj.optString("lastResult").takeIf { it.isNotBlank() }
                )
            )
        }
        return list
    }

    fun saveScheduledRenewal(item: com.telnotro.app.model.ScheduledRenewal) {
        val list = loadScheduledRenewals().toMutableList()
        // Renewals are matched by id. An existing renewal is replaced at its position, and a new
        // one goes to the front.
        val idx = list.indexOfFirst { it.id == item.id }
        if (idx >= 0) {
            list[idx] = item
        } else {
            list.add(0, item)
        }
        saveScheduledRenewals(list)
    }

    fun deleteScheduledRenewal(id: String) {
        val list = loadScheduledRenewals().toMutableList()
        val filtered = list.filter { it.id != id }
        saveScheduledRenewals(filtered)
    }

    fun saveAutoReplyActions(actions: List<com.telnotro.app.model.AutoReplyAction>) {
        val array = JSONArray()
        for (act in actions) {
            val obj = JSONObject().apply {
                put("id", act.id)
                put("name", act.name)
                put("message", act.message)
                put("enabled", act.enabled)
                put("isSystemDefault", act.isSystemDefault)
                put("description", act.description ?: "")
                // triggerConditions is stored as a JSON array of strings built from the list.
                put("triggerConditions", org.json.JSONArray(act.triggerConditions))
                put("amountCondition", act.amountCondition ?: "")
            }
            array.put(obj)
        }
        prefs.edit().putString("auto_reply_actions_v3", array.toString()).apply()
    }

    fun loadAutoReplyActions(): List<com.telnotro.app.model.AutoReplyAction> {
        val raw = prefs.getString("auto_reply_actions_v3", null)
        // When nothing is stored, the seven built-in actions are returned but not saved. The first
        // saveAutoReplyAction or deleteAutoReplyAction persists them along with its change.
        if (raw.isNullOrBlank()) {
            val defaults = listOf(
                com.telnotro.app.model.AutoReplyAction(
                    id = "successful_response",
                    name = "Successful Response",
                    message = "Hello <firstName> <surname>, your purchase of <offerName> for Ksh <amount> (Code: <mpesaCode>) was successful. Thank you for using E.BINGWA!",
                    enabled = true,
                    isSystemDefault = true,
                    description = "Sent after successful transaction confirmation",
                    triggerConditions = listOf("Successful Transaction"),
                    amountCondition = null
                ),
                com.telnotro.app.model.AutoReplyAction(
                    id = "offer_recommended",
                    name = "Offer Already Recommended",
                    message = "Hello <firstName>, you have already received or been recommended <offerName> today.",
                    enabled = true,
                    isSystemDefault = true,
                    description = "Sent when customer already received offer",
                    triggerConditions = listOf("Already Recommended"),
                    amountCondition = null
                ),
                com.telnotro.app.model.AutoReplyAction(
                    id = "engage_bot_recommendation",
                    name = "EngageBot Recommendation",
                    message = "You have already purchased this offer today. Please reply:\n" +
                              "1 — To reserve this offer for tomorrow.\n" +
                              "2 — To add money and choose another available offer, including repeatable data bundles or minutes.\n" +
                              "Reply with 1 or 2 to continue.",
                    enabled = true,
                    isSystemDefault = true,
                    description = "Sent by EngageBot when customer attempts repeat purchase today",
                    triggerConditions = listOf("Already Recommended"),
                    amountCondition = null
                ),
                com.telnotro.app.model.AutoReplyAction(
                    id = "failed_request",
                    name = "Failed Request",
                    message = "Dear <firstName>, your request for <offerName> could not be completed at this time. Please try again later.",
                    enabled = true,
                    isSystemDefault = true,
                    description = "Sent when transaction/request fails",
                    triggerConditions = listOf("Failed Transaction"),
                    amountCondition = null
                ),
                com.telnotro.app.model.AutoReplyAction(
                    id = "unavailable_offer",
                    name = "Unavailable Offer",
                    message = "Hello <firstName>, the requested offer <offerName> is currently unavailable.",
                    enabled = true,
                    isSystemDefault = true,
                    description = "Sent when selected offer is unavailable",
                    triggerConditions = listOf("Offer Unavailable"),
                    amountCondition = null
                ),
                com.telnotro.app.model.AutoReplyAction(
                    id = "app_paused",
                    name = "App Paused",
                    message = "Dear <firstName>, E.BINGWA automated processing is currently paused. We will process your request shortly.",
                    enabled = true,
                    isSystemDefault = true,
                    description = "Sent when automation service is paused",
                    triggerConditions = listOf("App Paused"),
                    amountCondition = null
                ),
                com.telnotro.app.model.AutoReplyAction(
                    id = "customer_blacklisted",
                    name = "Customer Blacklisted",
                    message = "Hello <firstName>, your account is restricted from automated offer purchases.",
                    enabled = true,
                    isSystemDefault = true,
                    description = "Sent when customer is blacklisted",
                    triggerConditions = listOf("Blacklisted Customer"),
                    amountCondition = null
                )
            )
            return defaults
        }
        val array = JSONArray(raw)
        val list = mutableListOf<com.telnotro.app.model.AutoReplyAction>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val tcArr = obj.optJSONArray("triggerConditions")
            val tcList = mutableListOf<String>()
            // A missing trigger array gives an empty list, which is replaced below by the single
            // condition Successful Transaction.
            if (tcArr != null) {
                for (j in 0 until tcArr.length()) {
                    tcList.add(tcArr.getString(j))
                }
            }
            list.add(
                com.telnotro.app.model.AutoReplyAction(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    message = obj.getString("message"),
                    enabled = obj.optBoolean("enabled", true),
                    isSystemDefault = obj.optBoolean("isSystemDefault", false),
                    description = obj.optString("description").takeIf { it.isNotBlank() },
                    triggerConditions = if (tcList.isEmpty()) listOf("Successful Transaction") else tcList,
                    amountCondition = obj.optString("amountCondition").takeIf { it.isNotBlank() }
                )
            )
        }
        return list
    }

    fun saveAutoReplyAction(action: com.telnotro.app.model.AutoReplyAction) {
        val list = loadAutoReplyActions().toMutableList()
        val idx = list.indexOfFirst { it.id == action.id }
        if (idx >= 0) {
            list[idx] = action
        } else {
            // A new action is appended at the end. Renewals, offers and senders are instead
            // inserted at the front.
            list.add(action)
        }
        saveAutoReplyActions(list)
    }

    fun deleteAutoReplyAction(id: String) {
        val list = loadAutoReplyActions().toMutableList()
        // An action is kept when its id differs or when it is a system default. Only user-added
        // actions can be removed, and an unknown id leaves the list unchanged.
        val filtered = list.filter { it.id != id || it.isSystemDefault }
        saveAutoReplyActions(filtered)
    }

    fun saveAuthorizedSenders(senders: List<com.telnotro.app.model.AuthorizedSender>) {
        val array = JSONArray()
        for (s in senders) {
            val obj = JSONObject().apply {
                put("id", s.id)
                put("name", s.name)
                put("phone", s.phone)
                put("enabled", s.enabled)
            }
            array.put(obj)
        }
        // Only the v2 key is written here. The comma-separated settings set used as the fallback
        // stays as it was.
        prefs.edit().putString("authorized_senders_v2", array.toString()).apply()
    }

    fun loadAuthorizedSenders(): List<com.telnotro.app.model.AuthorizedSender> {
        val raw = prefs.getString("authorized_senders_v2", null)
        // A stored v2 list wins, even when it is empty, because "[]" is not blank. id and phone
        // use getString, so a row missing one of them throws.
        if (!raw.isNullOrBlank()) {
            val array = JSONArray(raw)
            val list = mutableListOf<com.telnotro.app.model.AuthorizedSender>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                list.add(
                    com.telnotro.app.model.AuthorizedSender(
                        id = obj.getString("id"),
                        name = obj.optString("name", "Customer"),
                        phone = obj.getString("phone"),
                        enabled = obj.optBoolean("enabled", true)
                    )
                )
            }
            return list
        } else {
            // Fallback to existing string set
            val phones = loadSettings().authorizedSenders
            // Legacy phones become entries with ids legacy_0, legacy_1 and so on, and names
            // numbered from 1. They are stored in the v2 list only when a save call writes it.
            return phones.mapIndexed { idx, phone ->
                com.telnotro.app.model.AuthorizedSender(
                    id = "legacy_$idx",
                    name = "Customer ${idx + 1}",
                    phone = phone
                )
            }
        }
    }

    fun saveAuthorizedSender(sender: com.telnotro.app.model.AuthorizedSender) {
        val list = loadAuthorizedSenders().toMutableList()
        val idx = list.indexOfFirst { it.id == sender.id }
        if (idx >= 0) {
            list[idx] = sender
        } else {
            list.add(0, sender)
        }
        saveAuthorizedSenders(list)
    }

    fun deleteAuthorizedSender(id: String) {
        val list = loadAuthorizedSenders().toMutableList()
        val filtered = list.filter { it.id != id }
        saveAuthorizedSenders(filtered)
    }

    fun saveContactSuffix(suffix: String) {
        // The suffix is trimmed before it is stored. The getter returns its built-in default until
        // a value has been saved.
        prefs.edit().putString("contact_suffix", suffix.trim()).apply()
    }

    fun loadContactSuffix(): String {
        return prefs.getString("contact_suffix", "T6539020") ?: "T6539020"
    }

    // ==========================================
    // BLACKLISTED CUSTOMERS PERSISTENCE
    // ==========================================

    fun saveBlacklistedCustomersList(list: List<com.telnotro.app.model.BlacklistedCustomer>) {
        val array = JSONArray()
        for (item in list) {
            val obj = JSONObject().apply {
                put("id", item.id)
                put("phone", item.phone)
                put("name", item.name ?: "")
                put("reason", item.reason ?: "")
            }
            array.put(obj)
        }
        // A null name or reason is stored as "". The loader maps a blank value back to null.
        prefs.edit().putString("blacklisted_customers_list_v1", array.toString()).apply()
        // Synchronize with legacy settings for backward compatibility
        val set = list.map { it.phone }.toSet()
        // saveSettings rewrites every settings key from freshly loaded values. Only the blacklist
        // set changes, apart from the removal of express_ussd_code that every save performs.
        saveSettings(loadSettings().copy(blacklistedCustomers = set))
    }

    fun loadBlacklistedCustomersList(): List<com.telnotro.app.model.BlacklistedCustomer> {
        val raw = prefs.getString("blacklisted_customers_list_v1", null)
        // After all customers are deleted the stored value is "[]", which is not blank. The legacy
        // fallback then no longer applies. Fallback names count from Customer 0.
        if (raw.isNullOrBlank()) {
            // Fallback to existing settings set
            return loadSettings().blacklistedCustomers.mapIndexed { idx, phone ->
                com.telnotro.app.model.BlacklistedCustomer(
                    id = "legacy_$idx",
                    phone = phone,
                    name = "Customer $idx",
                    reason = "Blacklisted"
                )
            }
        }
        val array = JSONArray(raw)
        val list = mutableListOf<com.telnotro.app.model.BlacklistedCustomer>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            list.add(
                com.telnotro.app.model.BlacklistedCustomer(
                    id = obj.getString("id"),
                    phone = obj.getString("phone"),
                    name = obj.optString("name").takeIf { it.isNotBlank() },
                    reason = obj.optString("reason").takeIf { it.isNotBlank() }
                )
            )
        }
        return list
    }

    fun saveBlacklistedCustomer(item: com.telnotro.app.model.BlacklistedCustomer) {
        val list = loadBlacklistedCustomersList().toMutableList()
        // The upsert matches on phone, not on id, so there is one entry per phone. A new phone
        // goes to the front.
        val idx = list.indexOfFirst { it.phone == item.phone }
        if (idx >= 0) {
            list[idx] = item
        } else {
            list.add(0, item)
        }
        saveBlacklistedCustomersList(list)
    }

    fun deleteBlacklistedCustomer(phone: String) {
        val list = loadBlacklistedCustomersList().toMutableList()
        val filtered = list.filter { it.phone != phone }
        saveBlacklistedCustomersList(filtered)
    }

    // ==========================================
    // DAILY PURCHASE MARKERS (keyed by phone, offer and local date)
    // ==========================================

    fun recordSuccessfulPurchase(phone: String, offerId: String) {
        // The date is formatted in the device's default time zone, so a new day starts at local
        // midnight. Each phone, offer and day combination gets its own boolean key of the form
        // purchase_<phone>_<offerId>_<yyyy-MM-dd>.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
        val key = "purchase_${phone}_${offerId}_$today"
        prefs.edit().putBoolean(key, true).apply()
    }

    /**
     * Builds the same key as recordSuccessfulPurchase. It only finds a purchase recorded on the
     * same local date.
     */
    fun hasPurchasedToday(phone: String, offerId: String): Boolean {
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
        val key = "purchase_${phone}_${offerId}_$today"
        return prefs.getBoolean(key, false)
    }

    /**
     * Example: " a, ,b,a" gives {a, b}. Null or "" gives an empty set.
     */
    private fun csvSet(value: String?): Set<String> =
        value.orEmpty().split(',').mapNotNull { it.trim().takeIf(String::isNotEmpty) }.toSet()

    fun saveAutomaticSwitchingRulesLocally(rules: List<com.telnotro.app.model.AutomaticSwitchingRule>) {
        val array = JSONArray()
        for (r in rules) {
            val obj = JSONObject().apply {
                put("id", r.id)
                put("rule_name", r.ruleName)
                put("primary_offer_id", r.primaryOfferId)
                put("fallback_offer_id", r.fallbackOfferId)
                put("start_time", r.startTime)
                put("end_time", r.endTime)
                put("schedule_type", r.scheduleType)
                // A null ruleDate or daysOfWeek removes the key through JSONObject.put. The loader
                // reads a missing key back as null.
                put("rule_date", r.ruleDate)
                put("days_of_week", r.daysOfWeek)
                put("active", r.active)
                put("created_at", r.createdAt)
                put("start_time_b", r.startTimeB)
                put("end_time_b", r.endTimeB)
            }
            array.put(obj)
        }
        prefs.edit().putString("cached_switching_rules", array.toString()).apply()
    }

    fun loadAutomaticSwitchingRulesLocally(): List<com.telnotro.app.model.AutomaticSwitchingRule> {
        val raw = prefs.getString("cached_switching_rules", "[]") ?: "[]"
        // Any malformed entry makes the whole load return an empty list through runCatching.
        // isNull is true both for a missing key and for JSON null, so either one gives null for
        // ruleDate and daysOfWeek.
        return runCatching {
            val array = org.json.JSONArray(raw)
            val list = mutableListOf<com.telnotro.app.model.AutomaticSwitchingRule>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    com.telnotro.app.model.AutomaticSwitchingRule(
                        id = obj.optString("id"),
                        ruleName = obj.optString("rule_name"),
                        primaryOfferId = obj.optString("primary_offer_id"),
                        fallbackOfferId = obj.optString("fallback_offer_id"),
                        startTime = obj.optString("start_time"),
                        endTime = obj.optString("end_time"),
                        scheduleType = obj.optString("schedule_type", "Every Day"),
                        ruleDate = if (obj.isNull("rule_date")) null else obj.getString("rule_date"),
                        daysOfWeek = if (obj.isNull("days_of_week")) null else obj.getString("days_of_week"),
                        active = obj.optBoolean("active", true),
                        createdAt = obj.optLong("created_at", System.currentTimeMillis()),
                        startTimeB = obj.optString("start_time_b"),
                        endTimeB = obj.optString("end_time_b")
                    )
                )
            }
            list
        }.getOrDefault(emptyList())
    }

    fun savePendingUssdOrder(code: String, phone: String) {
        // Code and phone are written in one editor, so both are applied together.
        prefs.edit().putString("pending_ussd_code", code).putString("pending_ussd_phone", phone).apply()
    }

    // USSD patterns confirmed to work, with the time each was verified.
    fun markPatternVerified(pattern: String) {
        // Blank patterns are ignored. The key is the trimmed pattern, so surrounding spaces do not
        // create a second entry, and marking a pattern again only updates its time.
        if (pattern.isBlank()) return
        val obj = JSONObject(prefs.getString("verified_patterns", "{}") ?: "{}")
        obj.put(pattern.trim(), System.currentTimeMillis())
        prefs.edit().putString("verified_patterns", obj.toString()).apply()
    }

    /**
     * A blank pattern is never reported as verified. A non-blank one is trimmed the same way as in
     * markPatternVerified before the lookup.
     */
    fun isPatternVerified(pattern: String): Boolean =
        pattern.isNotBlank() &&
            JSONObject(prefs.getString("verified_patterns", "{}") ?: "{}").has(pattern.trim())

    fun loadPendingUssdCode(): String = prefs.getString("pending_ussd_code", "") ?: ""
    fun loadPendingUssdPhone(): String = prefs.getString("pending_ussd_phone", "0712345678") ?: "0712345678"

    // Record a USSD outcome on the cached receipt. A SUCCESSFUL outcome is also
    // folded into the local ledger and consumes a token. A receipt already
    // SUCCESSFUL only takes a different state when `correction` is set.
    // The recorded price is the ran price, else final_offer_price, else the
    // receipt amount.
    fun recordUssdResult(providerCode: String, state: String, evidence: String, ranOfferName: String? = null, ranPrice: Int? = null, ranOfferId: String? = null, correction: Boolean = false, offerId: String? = null, designation: String? = null) {
        synchronized(QUEUE_LOCK) {
            // An unreadable cache returns at once. Nothing is written, and the PENDING expiry
            // check below is skipped too.
            val arr = runCatching { JSONArray(cachedTransactionsJson() ?: "[]") }.getOrNull() ?: return
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                if (item.optString("provider_code") == providerCode) {
                    // Example: a SUCCESSFUL receipt given FAILED without correction is skipped.
                    // Given SUCCESSFUL again, it passes and is recorded once more. Every row with
                    // this provider code is visited.
                    if (!correction && item.optString("status").equals("SUCCESSFUL", true) && !state.equals("SUCCESSFUL", true)) continue
                    item.put("status", state)
                    item.put("ussd_response", evidence)
                    if (state.equals("SUCCESSFUL", true)) {
                        // Example: final_offer_price null or 0 with amount 50 gives 50, and
                        // final_offer_price 45 gives 45. A ranPrice of 0 or less is ignored in
                        // favour of these.
                        val receiptPrice = (if (item.isNull("final_offer_price")) 0 else item.optInt("final_offer_price"))
                            .takeIf { it > 0 } ?: item.optInt("amount")
                        val recordedPrice = ranPrice?.takeIf { it > 0 } ?: receiptPrice
                        // An explicit designation wins. Otherwise FALLBACK is used when a ran
                        // offer id or name was given, and null when neither was.
                        val recordedDesignation = designation ?: if (ranOfferId.isNullOrBlank() && ranOfferName.isNullOrBlank()) null else "FALLBACK"
                        LocalLedger.recordSuccess(
                            context = appContext,
                            code = providerCode,
                            phone = item.optString("customer_phone"),
                            offerName = ranOfferName?.takeIf { it.isNotBlank() } ?: item.optString("offer_name"),
                            amount = recordedPrice,
                            offerId = ranOfferId?.takeIf { it.isNotBlank() } ?: offerId.orEmpty(),
                            designation = recordedDesignation,
                        )
                        // consumeToken locks this instance while QUEUE_LOCK is still held.
                        // TokenGate decides whether this code's use counts.
                        consumeToken(providerCode)
                    }
                }
            }
            // The cache is written even when no row matched.
            saveCachedTransactions(arr.toString())
        }
        // An unverified PENDING result starts the expiry watch.
        if (state.equals("PENDING", true) && evidence.trimStart().startsWith("UNVERIFIED", true)) PendingExpiry.watch(appContext)
    }

    // Last USSD result per payment code, kept locally.
    fun saveLocalResult(code: String, state: String, evidence: String, attempts: org.json.JSONArray?) {
        // A corrupt map is replaced by an empty one. Each code keeps one entry, replaced on every
        // call. The evidence is cut to 1000 characters and a null attempts array becomes an empty
        // one.
        val map = runCatching { JSONObject(prefs.getString("pending_results", "{}")) }.getOrNull() ?: JSONObject()
        map.put(code, JSONObject()
            .put("at", System.currentTimeMillis()).put("state", state)
            .put("evidence", evidence.take(1000))
            .put("attempts", attempts ?: org.json.JSONArray()))
        prefs.edit().putString("pending_results", map.toString()).commit()
    }

    // The owner marks a code successful: remembered locally, and the local
    // receipt and ledger are updated as for any SUCCESSFUL result.
    fun markOwnerSuccessful(code: String) {
        if (code.isBlank()) return
        val set = runCatching { JSONArray(prefs.getString("owner_success", "[]")) }.getOrNull() ?: JSONArray()
        // The code is added to the list only once. recordUssdResult runs on every call without
        // correction, and a receipt that is already SUCCESSFUL still passes its check because the
        // new state is also SUCCESSFUL.
        if (!isOwnerSuccessful(code)) { set.put(code); prefs.edit().putString("owner_success", set.toString()).commit() }
        recordUssdResult(code, "SUCCESSFUL", "Marked successful by you.")
    }

    // Purely local check.
    fun isOwnerSuccessful(code: String): Boolean = runCatching {
        // Any parse failure counts as not marked.
        val set = JSONArray(prefs.getString("owner_success", "[]"))
        (0 until set.length()).any { set.optString(it) == code }
    }.getOrDefault(false)

    fun localResults(): JSONObject =
        runCatching { JSONObject(prefs.getString("pending_results", "{}")) }.getOrNull() ?: JSONObject()

    fun removeLocalResults(codes: Collection<String>) {
        // The map is rewritten with commit() even when none of the codes was present.
        val map = localResults(); codes.forEach { map.remove(it) }
        prefs.edit().putString("pending_results", map.toString()).commit()
    }

    // Cached USSD chain JSON.
    fun saveUssdChain(json: String) {
        prefs.edit().putString("ussd_chain_json", json).apply()
    }

    fun cachedUssdChain(): String? = prefs.getString("ussd_chain_json", null)

    // Fallback rules and the local auto-topup config, both backed by these prefs.
    fun fallbackConfigs(): FallbackConfigStore = FallbackConfigStore(PrefsKeyValue(prefs))
    /**
     * Each call builds a new wrapper over the same prefs file.
     */
    fun localTopups(): LocalAutoTopup = LocalAutoTopup(PrefsKeyValue(prefs))

    // Cached top-up page JSON.
    fun cachedTopupPage(): String? = prefs.getString("topup_page_json", null)
    fun cacheTopupPage(json: String) {
        prefs.edit().putString("topup_page_json", json).apply()
    }

    // Stores backed by the local database.
    fun responseLog(): ResponseLog = ResponseLog(DbKeyValue(db))
    /**
     * Each call builds a new wrapper over this instance's database.
     */
    fun transactionDeletes(): TransactionDeleteQueue = TransactionDeleteQueue(DbKeyValue(db))

    fun removeTransactionsLocally(ids: Collection<String>, codes: Collection<String>) {
        synchronized(QUEUE_LOCK) {
            // Runs inside QUEUE_LOCK. JVM monitors are reentrant, so the nested lock in
            // replacePendingPayments does not block. A queued payment is dropped when its code is
            // in codes, or when local_ followed by its code is in ids.
            replacePendingPayments(pendingPayments().filterNot { it.transactionCode in codes || "local_${it.transactionCode}" in ids })
            cachedTransactionsJson()?.takeIf { it.isNotBlank() }?.let { json ->
                runCatching {
                    val source = org.json.JSONArray(json)
                    val retained = org.json.JSONArray()
                    for (i in 0 until source.length()) {
                        val row = source.getJSONObject(i)
                        // A receipt is dropped when its id is in ids or its provider code is in
                        // either collection. Example: ids {local_X} removes receipt local_X and
                        // queued code X.
                        if (row.optString("id") in ids || row.optString("provider_code") in codes) continue
                        if (row.optString("provider_code") in ids) continue
                        retained.put(row)
                    }
                    saveCachedTransactions(retained.toString())
                }
            }
        }
        // Local results are removed by code only, and only after the lock is released.
        removeLocalResults(codes)
    }

    // Last rollover day marker.
    fun lastRolloverDay(): String? = prefs.getString("last_rollover_day", null)
    fun saveLastRolloverDay(day: String) {
        prefs.edit().putString("last_rollover_day", day).apply()
    }

    // Offer ids deleted locally that are still pending sync.
    fun pendingOfferDeletes(): List<String> = db.offerDeletes()

    // Rewrites the whole delete-pending set.
    fun savePendingOfferDeletes(ids: List<String>) {
        // Replaces the whole set with the given ids, so callers pass the full list they want kept.
        db.setOfferDeletes(ids)
    }

    // Per-offer fallback JSON, keyed by offer id.
    fun saveFallbacks(offerId: String, json: String) {
        // One prefs key per offer id. The JSON is stored as given, without parsing.
        prefs.edit().putString("offer_fallbacks_$offerId", json).apply()
    }

    fun cachedFallbacks(offerId: String): String? = prefs.getString("offer_fallbacks_$offerId", null)

    // Local advanced-automation configuration object.
    fun saveLocalAdvancedOrder(order: JSONObject) {
        prefs.edit().putString("local_advanced_order", order.toString()).apply()
    }

    fun loadLocalAdvancedOrder(): JSONObject? {
        // An absent value gives null, and so does stored text that does not parse as a JSON
        // object.
        val raw = prefs.getString("local_advanced_order", null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    // One-time repair flags per transaction code (case-insensitive).
    fun isRepaired(code: String): Boolean = prefs.getBoolean("repaired_${code.uppercase(Locale.ROOT)}", false)
    /**
     * Example: abc1 and ABC1 share the key repaired_ABC1. Locale.ROOT keeps the upper-casing the
     * same whatever the device locale is.
     */
    fun markRepaired(code: String) = prefs.edit().putBoolean("repaired_${code.uppercase(Locale.ROOT)}", true).apply()

    // Raw key access: enumerates and removes entries without reading values.
    fun rawKeys(): Set<String> = prefs.all.keys.toSet()
    fun removeRawPrefs(keys: Collection<String>) {
        // An empty collection returns without opening an editor. Otherwise all removals go into
        // one editor and are applied together.
        if (keys.isEmpty()) return
        prefs.edit().apply { keys.forEach { remove(it) } }.apply()
    }

    // Raw single-pref access; a null value removes the key.
    fun rawPref(key: String): String? = prefs.getString(key, null)
    fun setRawPref(key: String, value: String?) {
        // Reads and writes string values only. Keys of other types written elsewhere in this file
        // are not returned by rawPref.
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    fun clearLocalAdvancedOrder() {
        prefs.edit().remove("local_advanced_order").apply()
    }

    // The last pull of each backend list mirrored locally, kept as raw JSON
    // strings so this class stays clear of any one model.
    fun saveCachedResponse(name: String, json: String) {
        prefs.edit().putString("cached_resp_$name", json).apply()
    }
    fun cachedResponse(name: String): String? = prefs.getString("cached_resp_$name", null)

    // Cached token balance, as TokenGate derives it from the given balance and
    // the local use record.
    fun saveTokenBalance(balance: Int) {
        // The stored figure is what TokenGate.localBalance returns for the given balance and the
        // recorded uses, not the raw balance.
        prefs.edit().putInt("cached_token_balance", TokenGate.localBalance(balance, tokenUses())).apply()
    }

    /**
     * The empty JSON object "{}" is returned when no use has been recorded.
     */
    private fun tokenUses(): String = prefs.getString("token_uses", "{}") ?: "{}"

    // Records a token use for this code; the stored uses and balance change
    // only when TokenGate counts it.
    @Synchronized
    fun consumeToken(code: String) {
        // Balance and expiry come from the cache. The decision carries the new uses JSON and
        // balance, which are committed together so both change at once.
        val d = TokenGate.consume(tokenUses(), code, prefs.getInt("cached_token_balance", 0), cachedExpiry(), System.currentTimeMillis())
        if (d.counted) prefs.edit().putString("token_uses", d.usesJson).putInt("cached_token_balance", d.balance).commit()
    }

    @Synchronized
    fun markTokenUseReported(code: String) =
        prefs.edit().putString("token_uses", TokenGate.markReported(tokenUses(), code)).apply()

    // A code may be marked successful only if USSD may run now or a token
    // was already used for it.
    fun mayMarkSuccessful(code: String): Boolean =
        canProcessUssd() || TokenGate.alreadyUsed(tokenUses(), code)

    // The local gate: may the USSD layer execute, judged from the cached
    // balance and expiry only.
    fun canProcessUssd(): Boolean = TokenGate.canProcess(prefs.getInt("cached_token_balance", 0), cachedExpiry(), System.currentTimeMillis())

    /**
     * Returns the cached balance as stored by saveTokenBalance or consumeToken, and 0 before
     * either has run.
     */
    fun loadTokenBalance(): Int = prefs.getInt("cached_token_balance", 0)

    /**
     * Companion state belongs to the class, so every instance in the process shares the offer
     * memo, the migration flag and the queue lock.
     */
    private companion object {
        // In-memory copy of the offer catalogue, with the database it was read from.
        @Volatile var offerCache: Pair<LocalDb, List<OfferDto>>? = null

        // One migration attempt per app process.
        @Volatile var migrated = false

        // This lock lives in the companion, so it is shared by every LocalStore instance.
        // @Synchronized methods lock only their own instance, so queue and receipt-cache writes
        // must take this lock to exclude other instances.
        val QUEUE_LOCK = Any()
    }
}
