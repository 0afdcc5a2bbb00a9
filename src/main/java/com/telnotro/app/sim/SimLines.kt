package com.telnotro.app.sim

import android.content.Context
import android.os.Build
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

/**
 * Dynamic SIM enumeration — the manager may run one SIM or five, never assume two. Subscription
 * ids are resolved at dial time from the *current* active set; a persisted line is only a
 * preference, never an id. Lookups return empty or null when there is no permission or service.
 */
object SimLines {

    /** An active SIM subscription. */
    data class Active(val slotIndex: Int, val subscriptionId: Int)

    /** A merchant-facing SIM label, falling back to "SIM N" when the carrier name is blank. */
    data class Named(val line: Int, val subscriptionId: Int, val name: String)

    /** Active subscriptions in the order the system reports them; empty on failure. */
    fun active(context: Context): List<Active> = runCatching {
        val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        /**
         * A null list, as with no active SIM, becomes empty. A permission failure is caught by
         * runCatching.
         */
        sm?.activeSubscriptionInfoList.orEmpty().map {
            Active(slotIndex = it.simSlotIndex, subscriptionId = it.subscriptionId)
        }
    }.getOrDefault(emptyList())

    /** Current SIMs in slot order, labelled "SIM N" or "SIM N - carrier". */
    fun named(context: Context): List<Named> = runCatching {
        val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        sm?.activeSubscriptionInfoList.orEmpty()
            .sortedBy { it.simSlotIndex }
            .mapIndexed { index, info ->
                val line = index + 1
                // The carrier name is preferred. A blank result leaves the plain "SIM N" label.
                val raw = (info.carrierName ?: info.displayName)?.toString().orEmpty().trim()
                Named(line, info.subscriptionId, if (raw.isBlank()) "SIM $line" else "SIM $line - $raw")
            }
    }.getOrDefault(emptyList())

    fun labelFor(context: Context, line: Int): String =
        named(context).firstOrNull { it.line == line }?.name ?: "SIM $line"

    /**
     * Counts active subscriptions, so two SIMs in one slot pair or an eSIM both count.
     */
    fun isDual(context: Context): Boolean = active(context).size >= 2

    /** Pure rule: choose the active sub for SIM line 1/2, falling back to the smallest slot. */
    fun pick(active: List<Active>, line: Int): Int? {
        val ordered = active.sortedBy { it.slotIndex }
        if (ordered.isEmpty()) return null
        if (ordered.size == 1) return ordered[0].subscriptionId           // single SIM: line ignored
        val chosen = ordered.firstOrNull { it.slotIndex == line - 1 } ?: ordered.getOrNull(line - 1) ?: ordered[0]
        return chosen.subscriptionId
    }

    /**
     * Strict resolver for exact-source UI — no fallback to another line; null unless [line] is 1
     * or 2 and that line is present.
     */
    fun pickExact(active: List<Active>, line: Int): Int? {
        if (line != 1 && line != 2) return null
        val ordered = active.sortedBy { it.slotIndex }
        // Same slot-then-position match as pick, but an absent line gives null instead of another
        // SIM.
        return (ordered.firstOrNull { it.slotIndex == line - 1 } ?: ordered.getOrNull(line - 1))?.subscriptionId
    }

    /** Persisted 0/1/2 → UI default: the saved line if it is 1 or 2, else 0 (Auto). */
    fun normalizeLine(saved: Int): Int = if (saved == 1 || saved == 2) saved else 0

    /** Resolve a fresh subId for [line] at dial time. */
    fun subscriptionFor(context: Context, line: Int): Int =
        pick(active(context), line) ?: SubscriptionManager.getDefaultSubscriptionId()

    /**
     * Unlike subscriptionFor, there is no fallback to the default subscription.
     */
    fun exact(context: Context, line: Int): Int? = pickExact(active(context), line)

    /**
     * Bind a fresh subId to its [PhoneAccountHandle].
     * • API 30+: match each call-capable account's subscription id directly
     *   (`getSubscriptionId(handle)`).
     * • Older APIs: match the active sub's ICCID as a prefix of the account id.
     * Null if no account matches or the lookup fails.
     */
    fun phoneAccountFor(context: Context, subId: Int): PhoneAccountHandle? = runCatching {
        // Hard casts: a missing service throws, and runCatching turns that into null.
        val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // Null when subId is not active. Then the pre-30 branch matches no account.
        val iccid = sm.activeSubscriptionInfoList?.firstOrNull { it.subscriptionId == subId }?.iccId
        telecom.callCapablePhoneAccounts.firstOrNull { handle ->
            if (Build.VERSION.SDK_INT >= 30) tm.getSubscriptionId(handle) == subId
            else iccid != null && handle.id.startsWith(iccid)
        }
    }.getOrNull()
}
