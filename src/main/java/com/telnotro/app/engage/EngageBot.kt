/*
 * Runs a per-phone SMS conversation whose sessions live as one JSON list in a single raw
 * preference. onRecommended opens a session in state CHOICE and sends the menu. onInbound and
 * onTopupSms then advance it: each loads the list, lets EngageReply or EngageMenu decide, writes
 * queue entries and saves the updated session, all under one lock, and only sends replies after
 * the lock is released. onRunResult reports the outcome of queue entries whose ids carry the ENG-
 * prefix. Every entry point claims a ledger key first, so a replayed SMS or a repeated report does
 * not act twice.
 */
package com.telnotro.app.engage

import android.content.Context
import android.util.Log
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.network.OfferDto
import com.telnotro.app.offline.RenewalAlarm
import com.telnotro.app.offline.RenewalSchedule
import com.telnotro.app.offline.ScheduledRenewalRunner
import com.telnotro.app.sms.AutoReplyDispatcher
import com.telnotro.app.sms.ProcessedSmsLedger
import com.telnotro.app.sms.SmsActivityLog
import com.telnotro.app.sms.SmsDecision
import com.telnotro.app.sms.SmsPipeline
import com.telnotro.app.sms.SmsPolicy
import java.util.UUID

/**
 * E.BINGWA Engage: the customer-facing SMS chatbot that follows up a till
 * transaction with a menu, collects top-ups and schedules queued renewals
 * from the customer's replies. Everything is gated by the engage_bot
 * setting, and all sending goes through AutoReplyDispatcher.
 */
object EngageBot {
    private const val TAG = "EngageBot"
    /**
     * Preference key holding the whole session list; each save replaces the stored value with the
     * fully serialized list.
     */
    private const val SESSIONS = "engage_sessions"
    /**
     * Accepts only ten-digit numbers starting 0 followed by 1 or 7: 0712345678 matches, while
     * 254712345678 or 07123 do not. Any address that normalizeAddress leaves in another form can
     * never own a session.
     */
    private val phoneForm = Regex("^0[17]\\d{8}$")
    /**
     * Guards load-modify-save of the session list within this process. Without it, two handlers
     * could each load the old list, and the later save would drop the other's change.
     */
    private val lock = Any()

    private fun load(store: LocalStore) = EngageSessions.parse(store.rawPref(SESSIONS))
    /**
     * Pruning with the current time on every write means each save also drops any sessions that
     * EngageSessions.prune treats as expired.
     */
    private fun save(store: LocalStore, list: List<EngageSession>) {
        store.setRawPref(
            SESSIONS,
            EngageSessions.toJson(EngageSessions.prune(list, System.currentTimeMillis()))
        )
    }

    /**
     * Reads the stored list without taking the lock, so it returns a snapshot taken at that
     * moment.
     */
    fun sessions(context: Context): List<EngageSession> = load(LocalStore(context))

    /**
     * Sends each part as a separate SMS in list order; an empty list sends nothing.
     */
    private fun send(context: Context, phone: String, parts: List<String>) {
        parts.forEach { text ->
            AutoReplyDispatcher.sendText(context, phone, text)
        }
    }

    /**
     * Starts an engage session after a successful till purchase and sends
     * the follow-up menu, unless the setting is off, the number is not a
     * local mobile number, the customer is blacklisted or the transaction
     * was already handled.
     */
    fun onRecommended(
        context: Context,
        rawPhone: String,
        offer: OfferDto,
        transactionCode: String,
    ) {
        val appContext = context.applicationContext
        val store = LocalStore(appContext)
        // The claim is the last check, so a disabled setting, a malformed or blacklisted number
        // never uses up the transaction's ledger key.
        if (!store.loadSettings().engageBot) return
        val sender = SmsPolicy.normalizeAddress(rawPhone)
        if (!phoneForm.matches(sender)) return
        if (store.loadBlacklistedCustomersList().any { it.phone == sender }) return
        // One engagement per transaction code.
        if (!SmsPipeline.ledger(appContext).claim("engage:${transactionCode.trim().uppercase()}")) return
        val now = System.currentTimeMillis()
        // Load and save happen inside the lock so that a concurrent reply handler cannot overwrite
        // the new session.
        synchronized(lock) {
            save(
                store,
                EngageSessions.replace(
                    load(store),
                    EngageSession(
                        id = UUID.randomUUID().toString().take(8),
                        phone = sender,
                        offerId = offer.id,
                        offerName = offer.name,
                        cycleKey = transactionCode.uppercase(),
                        state = "CHOICE",
                        createdAt = now,
                        updatedAt = now
                    )
                )
            )
        }
        // The menu is sent only after the session is saved, so a customer reply arriving right
        // after it finds the CHOICE session.
        send(
            appContext,
            sender,
            listOf(EngageText.ENGAGEMENT)
        )
        SmsActivityLog.add(appContext, sender, "ENGAGE", "engagement SMS sent for ${offer.name}")
    }

    /**
     * Handles a customer reply to an open engage session. Returns true when
     * the message belonged to a session and was consumed; otherwise the
     * normal handling keeps its turn.
     */
    fun onInbound(context: Context, sender: String?, body: String?, receivedAt: Long?): Boolean {
        val appContext = context.applicationContext
        val store = LocalStore(appContext)
        if (!store.loadSettings().engageBot) return false
        if (body.isNullOrBlank()) return false
        val normalized = SmsPolicy.normalizeAddress(sender)
        // Only canonical local 0x numbers can own a session.
        if (!phoneForm.matches(normalized)) return false
        val now = System.currentTimeMillis()
        val replies = mutableListOf<String>()
        synchronized(lock) {
            // forPhone returns null when no live session exists; returning from inside
            // synchronized releases the lock, and the message falls through to normal handling.
            val session = EngageSessions.forPhone(load(store), normalized, now) ?: return false
            // The key combines normalized sender, body and receipt time (0 when absent), so a
            // redelivered SMS claims the same key. It is claimed only after a session is found, so
            // other senders never consume keys here.
            val key = "engage-in:${ProcessedSmsLedger.smsKey(normalized, body, receivedAt ?: 0L)}"
            if (!SmsPipeline.ledger(appContext).claim(key)) return true // replayed customer SMS
            val offers = store.cachedOffers()
            // The decision supplies replies, the next state and an action; its replies are
            // collected first so the branches below can append to them or discard them.
            val decision = EngageReply.decide(session, body, offers)
            var nextState = decision.state
            // Working copies of the balance and queue reference; branches change them and the
            // final save writes them back to the session.
            var topup = session.topupAmount
            var renewalRef = session.renewalId
            replies += decision.replies
            when (val action = decision.action) {
                is EngageAction.Request -> {
                    if (action.authorized) {
                        // Queue the requested offer right away, tagged as an engage entry.
                        val requestId = "ENG-${session.id}-R${now / 1000}"
                        val requestLabel = RenewalSchedule.format(now)
                        store.saveScheduledRenewal(
                            ScheduledRenewal(
                                id = requestId,
                                customerPhone = session.phone,
                                offerId = action.offer.id,
                                offerName = action.offer.name,
                                scheduledDateTime = requestLabel,
                                scheduledTimestamp = now,
                                false,
                                1,
                                status = "SCHEDULED",
                                createdAt = now,
                                lastResult = "Requested after a top-up"
                            )
                        )
                        // The history line uses the balance from before the price is deducted
                        // below.
                        EngageHistory.add(
                            store,
                            requestId,
                            "Requested ${action.offer.name} after a top-up of KSh $topup"
                        )
                        // Example: a balance of 100 and a price of 50 leave 50, so the state
                        // becomes OFFERED; a price of 100 leaves 0, so it becomes DONE.
                        topup -= action.offer.price
                        replies += "We are processing your request for ${action.offer.name}. You will receive the result by SMS."
                        nextState = if (topup > 0) "OFFERED" else "DONE"
                        ScheduledRenewalRunner.tick(appContext, true)
                    } else {
                        // Without payment confirmation the request is only logged, never queued.
                        SmsActivityLog.add(
                            appContext, normalized, "ENGAGE",
                            "${action.offer.name} requested; waits for payment confirmation"
                        )
                    }
                }
                is EngageAction.Schedule -> {
                    // Scheduling always uses the session's original offer, looked up by id among
                    // the cached offers.
                    val offer = offers.firstOrNull { it.id == session.offerId }
                    // Reuses the entry created by StartTime when there is one, and otherwise the
                    // same ENG-<session id> id, so repeated time replies target one id.
                    val pending = renewalRef ?: "ENG-${session.id}"
                    // A missing or closed offer discards the decided replies in favour of an
                    // apology and cancels any pending entry. renewalRef stays unchanged, while the
                    // state still comes from the decision.
                    if (offer == null || !EngageMenu.isOpen(offer)) {
                        replies.clear()
                        replies += "Sorry, your original offer is no longer available, so it could not be scheduled."
                        store.loadScheduledRenewals().find { it.id == pending }?.let {
                            store.saveScheduledRenewal(it.copy(status = "CANCELLED", lastResult = "Offer no longer available"))
                        }
                    } else {
                        val target = EngageTime.tomorrowMillis(now, action.hour, action.minute)
                        val targetLabel = RenewalSchedule.format(target)
                        // Another SCHEDULED entry for the same phone, offer and formatted time
                        // label counts as a duplicate; the pending entry itself is excluded so it
                        // can be rescheduled to the same time.
                        val duplicate = store.loadScheduledRenewals().any {
                            it.id != pending && it.customerPhone == session.phone &&
                                it.offerId == offer.id && it.scheduledDateTime == targetLabel &&
                                it.status == "SCHEDULED"
                        }
                        if (!duplicate) {
                            store.saveScheduledRenewal(
                                ScheduledRenewal(
                                    id = pending,
                                    customerPhone = session.phone,
                                    offerId = offer.id,
                                    offerName = offer.name,
                                    scheduledDateTime = targetLabel,
                                    scheduledTimestamp = target,
                                    false,
                                    1,
                                    status = "SCHEDULED",
                                    createdAt = now,
                                    lastResult = "Scheduled by the customer for $targetLabel"
                                )
                            )
                            EngageHistory.add(
                                store,
                                pending,
                                "Scheduled for $targetLabel (customer reply ${EngageTime.hhmm(action.hour, action.minute)})"
                            )
                        }
                        // A failure while rescheduling alarms is swallowed, so the session is
                        // still saved and the replies are still sent.
                        runCatching { RenewalAlarm.reschedule(appContext) }
                        renewalRef = pending
                    }
                }
                is EngageAction.StartTime -> {
                    val id = "ENG-${session.id}"
                    // The placeholder is created only when no entry with this id exists, so a
                    // repeated schedule choice does not reset an entry that is already SCHEDULED.
                    // It carries an empty label, timestamp 0 and status AWAITING_TIME until a time
                    // arrives.
                    if (store.loadScheduledRenewals().none { it.id == id }) {
                        store.saveScheduledRenewal(
                            ScheduledRenewal(
                                id = id,
                                customerPhone = session.phone,
                                offerId = session.offerId,
                                offerName = session.offerName,
                                scheduledDateTime = "",
                                scheduledTimestamp = 0L,
                                false,
                                1,
                                status = "AWAITING_TIME",
                                createdAt = now,
                                lastResult = "Waiting for the customer's preferred time"
                            )
                        )
                        EngageHistory.add(store, id, "Customer chose to schedule; waiting for a time")
                    }
                    renewalRef = id
                }
                EngageAction.None -> Unit
            }
            // The list is reloaded under the same lock before the session is replaced; the copy
            // keeps the session's id and phone.
            save(
                store,
                EngageSessions.replace(
                    load(store),
                    session.copy(
                        state = nextState,
                        updatedAt = now,
                        topupAmount = topup,
                        renewalId = renewalRef
                    )
                )
            )
        }
        // Replies go out after the lock is released; the method reports the message as consumed
        // even when there are no replies.
        send(appContext, normalized, replies)
        SmsActivityLog.add(appContext, normalized, "ENGAGE", "reply '${body.trim().take(20)}' handled")
        return true
    }

    /**
     * Handles a top-up confirmation SMS for a number whose engage session is
     * waiting for a top-up or holds offers. Returns true when the message was
     * consumed; anything else keeps its normal handling.
     */
    fun onTopupSms(context: Context, sender: String?, body: String?, receivedAt: Long?): Boolean {
        val appContext = context.applicationContext
        val store = LocalStore(appContext)
        if (!store.loadSettings().engageBot) return false
        if (body.isNullOrBlank()) return false
        // M-PESA messages are never treated as top-ups here.
        if (SmsPolicy.isMpesaSender(sender)) return false
        // Only messages the SMS pipeline itself accepts are considered.
        if (SmsPolicy.classify(sender, body, store.loadAuthorizedSenders()) !is SmsDecision.Accept) return false
        // The phone inside the top-up text, not the SMS sender, selects the session; a top-up
        // without a phone is left to normal handling.
        val topup = EngageTopup.parse(body) ?: return false
        val topupPhone = topup.phone ?: return false
        val normalized = SmsPolicy.normalizeAddress(topupPhone)
        val now = System.currentTimeMillis()
        val replies = mutableListOf<String>()
        synchronized(lock) {
            // Only sessions waiting for a top-up or already holding offers accept top-ups.
            val session = EngageSessions.forPhone(load(store), normalized, now)
                ?.takeIf { it.state == "TOPUP" || it.state == "OFFERED" }
                ?: return false
            // Unlike onInbound, this key uses the raw sender, with an empty string when it is
            // null.
            val key = "engage-topup:${ProcessedSmsLedger.smsKey(sender ?: "", body, receivedAt ?: 0L)}"
            if (!SmsPipeline.ledger(appContext).claim(key)) return true
            // Top-ups accumulate: a stored balance of 20 plus a top-up of 50 gives 70, and the
            // eligible offers are chosen against 70.
            val balance = session.topupAmount + topup.amount
            val options = EngageMenu.eligible(store.cachedOffers(), balance, session.offerId)
            // With nothing affordable the session stays in TOPUP and keeps the larger balance;
            // otherwise it moves to OFFERED with the recommendation.
            replies += if (options.isEmpty()) {
                EngageText.topupLow(topup.amount)
            } else {
                EngageMenu.recommendation(options)
            }
            save(
                store,
                EngageSessions.replace(
                    load(store),
                    session.copy(
                        state = if (options.isEmpty()) "TOPUP" else "OFFERED",
                        updatedAt = now,
                        topupAmount = balance
                    )
                )
            )
            SmsActivityLog.add(appContext, normalized, "ENGAGE", "top-up KSh ${topup.amount} detected")
        }
        send(appContext, normalized, replies)
        return true
    }

    /**
     * Records the run outcome of a queue entry created by this bot and sends
     * one result SMS per entry; the claim makes a repeated report inert.
     */
    fun onRunResult(context: Context, item: ScheduledRenewal, state: String, evidence: String) {
        val appContext = context.applicationContext
        val store = LocalStore(appContext)
        // History is written before the claim, so every report, including a repeated one, adds a
        // history line; only the SMS is deduplicated.
        EngageHistory.add(
            store,
            item.id,
            "Result: $state ${evidence.take(100)}"
        )
        // The scheduled time label is part of the key, so the same entry run again at a new time
        // gets a new result SMS.
        val key = "engage-result:${item.id}:${item.scheduledDateTime}"
        if (!SmsPipeline.ledger(appContext).claim(key)) return
        val phone = SmsPolicy.normalizeAddress(item.customerPhone)
        // A number outside the local form gets no SMS, although its history line was already
        // recorded.
        if (!phoneForm.matches(phone)) return
        // Any state other than SUCCESSFUL gets the failure text; success includes at most 160
        // characters of the trimmed evidence.
        val text = if (state == "SUCCESSFUL") {
            "Your offer ${item.offerName} has been processed successfully.\n\n${evidence.trim().take(160)}\n\nThank you for using E.BINGWA."
        } else {
            "Sorry, we could not process your offer ${item.offerName} right now. Please try again later.\n\nThank you for using E.BINGWA."
        }
        AutoReplyDispatcher.sendText(appContext, phone, text)
        Log.d(TAG, "result SMS for ${item.id}: $state")
    }

    /** True when a queue entry belongs to this bot (tagged at creation). */
    fun isEngage(item: ScheduledRenewal): Boolean = item.id.startsWith("ENG-")
}
