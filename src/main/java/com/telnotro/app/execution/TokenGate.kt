package com.telnotro.app.execution

import com.telnotro.app.data.SubscriptionExpiry
import org.json.JSONObject

/**
 * Token decisions. Rules:
 *   - a code already on the uses list (reported OR awaiting report) is a
 *     re-offer → not charged again;
 *   - a NEW code consumes the balance unless the unlimited subscription is
 *     running;
 *   - the local balance = server balance minus unreported new codes.
 */
object TokenGate {

    /** 7 days: reported uses older than this are pruned. */
    private const val KEEP_MS = 7L * 24 * 60 * 60 * 1000L

    const val MESSAGE = "No tokens left. Buy tokens to keep processing USSD."

    data class Used(val usesJson: String, val balance: Int, val counted: Boolean)

    fun subscriptionRunning(expiryIso: String?, nowMs: Long): Boolean =
        (SubscriptionExpiry.millis(expiryIso) ?: 0L) > nowMs

    /** True when processing is allowed at all (a running subscription counts as tokens). */
    fun canProcess(balance: Int, expiryIso: String?, nowMs: Long): Boolean =
        subscriptionRunning(expiryIso, nowMs) || balance > 0

    /** Decide, and record. Known codes are free; new codes are charged unless the subscription is running. */
    fun consume(usesJson: String, code: String, balance: Int, expiryIso: String?, nowMs: Long): Used {
        val uses = parse(usesJson)
        // Blank codes are never recorded or charged.
        if (code.isBlank() || uses.has(code)) {
            return Used(uses.toString(), balance, counted = false)
        }
        uses.put(code, JSONObject().put("r", false).put("at", nowMs))
        // Floors at 0: balance 3 gives 2, while balance 0 stays 0 yet the code is still recorded.
        val charged = if (subscriptionRunning(expiryIso, nowMs)) balance else (balance - 1).coerceAtLeast(0)
        return Used(prune(uses, nowMs).toString(), charged, counted = true)
    }

    fun alreadyUsed(usesJson: String, code: String): Boolean =
        code.isNotBlank() && parse(usesJson).has(code)

    fun markReported(usesJson: String, code: String): String {
        val uses = parse(usesJson)
        uses.optJSONObject(code)?.put("r", true)
        return uses.toString()
    }

    /** Codes recorded locally but not yet reported. */
    fun unreported(usesJson: String): Int {
        val uses = parse(usesJson)
        return uses.keys().asSequence().count { key ->
            val v = uses.optJSONObject(key)
            v != null && !v.optBoolean("r")
        }
    }

    /**
     * For example, server 5 with 2 unreported codes gives 3.
     */
    fun localBalance(serverBalance: Int, usesJson: String): Int =
        (serverBalance - unreported(usesJson)).coerceAtLeast(0)

    /**
     * Blank or malformed JSON yields an empty map, so every code then counts as new.
     */
    private fun parse(s: String): JSONObject =
        runCatching { JSONObject(s.ifBlank { "{}" }) }.getOrDefault(JSONObject())

    /** Drop reported entries older than KEEP_MS. */
    private fun prune(o: JSONObject, nowMs: Long): JSONObject {
        // Keys are copied first so removing entries doesn't disturb the iteration.
        o.keys().asSequence().toList().forEach { key ->
            val v = o.optJSONObject(key) ?: return@forEach
            // Only reported entries age out. Unreported ones stay however old, so localBalance
            // keeps subtracting them. A missing "at" reads as 0, so that entry is pruned.
            if (v.optBoolean("r") && nowMs - v.optLong("at") > KEEP_MS) o.remove(key)
        }
        return o
    }
}
