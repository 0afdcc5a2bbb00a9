package com.telnotro.app.data

import com.telnotro.app.execution.UssdOutcome
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-operation log of USSD responses and matched confirmation SMS, persisted in
 * the K/V store. Operations whose record changed locally are kept in a dirty set
 * until they are cleared with [clearDirty].
 */
class ResponseLog(private val kv: KeyValue) {

    /**
     * An unreadable record is treated as empty, and the next write replaces it.
     */
    private fun load(code: String): JSONObject = try {
        JSONObject(kv.get("rlog:$code") ?: "{}")
    } catch (_: Throwable) {
        JSONObject()
    }

    private fun markDirty(code: String) = synchronized(DIRTY_LOCK) {
        val d = dirty().toMutableSet()
        d.add(code)
        kv.put("rlog:dirty", JSONArray(d.toList()).toString())
    }

    /** Operations whose local record has changed and has not been cleared yet. */
    fun dirty(): Set<String> = try {
        // An unreadable dirty list reads as empty, so the next [markDirty] rewrites it with only
        // the new code.
        val a = JSONArray(kv.get("rlog:dirty") ?: "[]")
        (0 until a.length()).map { a.getString(it) }.toSet()
    } catch (_: Throwable) {
        emptySet()
    }

    fun clearDirty(codes: Collection<String>) = synchronized(DIRTY_LOCK) {
        kv.put("rlog:dirty", JSONArray((dirty() - codes.toSet()).toList()).toString())
    }

    /** All responses for [code], OLDEST first. */
    @Synchronized
    fun responses(code: String): List<SavedResponse> {
        val arr = load(code).optJSONArray("r") ?: return emptyList()
        val out = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            SavedResponse(o.optString("key"), o.optLong("at"), o.optString("kind"), o.optString("text"))
        }
        // Entries are stored in arrival order, so sort by timestamp to get oldest first.
        return out.sortedBy { it.at }
    }

    /**
     * Record one response. Skipped when an entry with the same [key] exists, or,
     * for local entries, when the text equals the last stored one and arrived
     * within 5 seconds of it.
     */
    @Synchronized
    fun add(
        code: String,
        at: Long,
        kind: String,
        text: String,
        key: String = "$code:$at:${text.hashCode()}",
        fromServer: Boolean = false,
    ): Boolean {
        if (code.isBlank() || text.isBlank()) return false
        val obj = load(code)
        val arr = obj.optJSONArray("r") ?: JSONArray()
        val existing = responses(code)
        // A matching key rejects the entry whether it came from the server or was made locally.
        if (existing.any { it.key == key }) return false
        if (!fromServer) {
            val last = existing.lastOrNull()
            // Only local entries are deduplicated by text. A repeat within 5 s on either side is
            // dropped: the same text at 1000 and 5999 is skipped, but at 6000 it is stored.
            if (last != null && last.text == text && Math.abs(at - last.at) < 5000L) return false
        }
        arr.put(JSONObject().put("key", key).put("at", at).put("kind", kind).put("text", text))
        obj.put("r", arr)
        kv.put("rlog:$code", obj.toString())
        if (!fromServer) markDirty(code)
        return true
    }

    /**
     * Record the response of one run. The first response of an operation is an
     * "attempt"; later ones use [kindBase], or "retry" when none is given.
     */
    fun addRun(code: String, at: Long, text: String, outcome: UssdOutcome? = null, kindBase: String? = null): Boolean {
        val first = responses(code).isEmpty()
        // This "first" check runs before [add], which may still reject the entry as a duplicate.
        val base = if (first) "attempt" else kindBase ?: "retry"
        return add(code, at, ResponseTexts.kind(base, outcome), text)
    }

    // ——— confirmation SMS ———

    /** The stored confirmation for [code], or null — see [confirmations] for the full list. */
    @Synchronized
    fun confirmation(code: String): SavedConfirmation? = load(code).optJSONObject("c")?.let {
        SavedConfirmation(
            it.optString("key"),
            it.optString("sender"),
            it.optString("body"),
            it.optLong("at"),
        )
    }

    /** Every matched confirmation SMS for [code], OLDEST first. */
    @Synchronized
    fun confirmations(code: String): List<SavedConfirmation> {
        // Extra messages are only read when a first confirmation exists.
        val first = confirmation(code) ?: return emptyList()
        val arr = load(code).optJSONArray("x")
        val extra = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            arr?.optJSONObject(i)?.let {
                SavedConfirmation(it.optString("key"), it.optString("sender"), it.optString("body"), it.optLong("at"))
            } ?: return@mapNotNull null
        }
        return (listOf(first) + extra).sortedBy { it.at }
    }

    @Synchronized
    fun attachConfirmation(
        code: String,
        key: String,
        sender: String,
        body: String,
        at: Long,
        fromServer: Boolean = false,
    ): Boolean {
        if (code.isBlank() || body.isBlank()) return false
        // An SMS already attached to another operation is not attached again.
        val oldKey = kv.get("rlog:sms:$key")
        // An SMS key belongs to one operation. Re-attaching it to the same code passes this check
        // and is then caught by the body comparison.
        if (oldKey != null && oldKey != code) return false
        val obj = load(code)
        val existing = confirmations(code)
        if (existing.isNotEmpty()) {
            // Further messages are only taken locally, up to MAX_MESSAGES per
            // operation, and never with a duplicate body.
            if (fromServer || existing.size >= MAX_MESSAGES) return false
            if (existing.any { it.body == body }) return false
            val x = obj.optJSONArray("x") ?: JSONArray()
            x.put(
                JSONObject().put("key", key).put("sender", sender).put("body", body).put("at", at),
            )
            obj.put("x", x)
            kv.put("rlog:$code", obj.toString())
            kv.put("rlog:sms:$key", code)
            markDirty(code)
            return true
        }
        // The first confirmation goes under "c" and later ones under "x", so [confirmation] always
        // returns the first one stored.
        obj.put("c", JSONObject().put("key", key).put("sender", sender).put("body", body).put("at", at))
        kv.put("rlog:$code", obj.toString())
        kv.put("rlog:sms:$key", code)
        // Only local changes enter the dirty set, so a server-supplied first confirmation stays
        // clean.
        if (!fromServer) markDirty(code)
        return true
    }

    /**
     * Park an SMS locally. Keeps at most the last 30 entries from the past day,
     * replacing any earlier entry with the same body.
     */
    @Synchronized
    fun stash(sender: String, body: String, at: Long) {
        val cutoff = System.currentTimeMillis()
        // Age is measured from the current time, not from [at]. An entry with the same body is
        // removed here so the new copy lands last.
        val list = stashed().filter { cutoff - it.at < 24 * 60 * 60_000L && it.body != body }
        // Keeps the 30 most recently added entries. Stashed entries have no key, and none is
        // persisted.
        val next = (list + SavedConfirmation("", sender, body, at)).takeLast(30)
        val arr = JSONArray(next.map { JSONObject().put("sender", it.sender).put("body", it.body).put("at", it.at) })
        kv.put("rlog:stash", arr.toString())
    }

    fun stashed(): List<SavedConfirmation> = try {
        val arr = JSONArray(kv.get("rlog:stash") ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SavedConfirmation("", o.optString("sender"), o.optString("body"), o.optLong("at"))
        }
    } catch (_: Throwable) {
        emptyList()
    }

    /** Drop the parked SMS with this body from the local store. */
    @Synchronized
    fun unstash(body: String) {
        val rest = stashed().filterNot { it.body == body }
        val arr = JSONArray(rest.map { JSONObject().put("sender", it.sender).put("body", it.body).put("at", it.at) })
        kv.put("rlog:stash", arr.toString())
    }

    /** One operation's record as JSON: responses + confirmation. */
    fun snapshot(code: String): JSONObject {
        val obj = JSONObject().put("transaction_code", code)
        val arr = JSONArray(
            responses(code).map {
                // The kind is exported under "label".
                JSONObject().put("key", it.key).put("at", it.at).put("label", it.kind).put("text", it.text)
            },
        )
        obj.put("responses", arr)
        // Only the first confirmation is included; entries under "x" are not.
        confirmation(code)?.let {
            obj.put(
                "confirmation",
                JSONObject().put("key", it.key).put("sender", it.sender).put("body", it.body).put("at", it.at),
            )
        }
        return obj
    }

    companion object {
        /** Whether [body] mentions a commission (case-insensitive). */
        fun isCommission(body: String?): Boolean = body != null && body.contains("commission", ignoreCase = true)

        /** At most this many confirmation messages are kept per operation. */
        const val MAX_MESSAGES = 6

        /** Each store makes its own ResponseLog, so the dirty set's read-modify-write locks here. */
        private val DIRTY_LOCK = Any()
    }
}
