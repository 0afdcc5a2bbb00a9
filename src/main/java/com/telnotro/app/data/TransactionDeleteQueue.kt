package com.telnotro.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable delete-intent queue for transaction pruning. Records the ids/codes
 * to be removed in key-value storage and replays them via [flush] until the
 * send succeeds.
 */
class TransactionDeleteQueue(private val kv: KeyValue) {

    private fun read(): Pair<Set<String>, Set<String>> {
        // Missing or corrupt stored JSON reads as an empty queue, and the next write replaces it.
        val o = runCatching { JSONObject(kv.get(KEY) ?: "{}") }.getOrDefault(JSONObject())
        fun set(field: String): Set<String> {
            val a = o.optJSONArray(field) ?: return emptySet()
            return (0 until a.length()).map { a.getString(it) }.toSet()
        }
        return set("ids") to set("codes")
    }

    private fun write(ids: Set<String>, codes: Set<String>) {
        kv.put(
            KEY,
            JSONObject()
                .put("ids", JSONArray(ids.toList()))
                .put("codes", JSONArray(codes.toList()))
                .toString(),
        )
    }

    fun add(ids: Collection<String>, codes: Collection<String>) {
        val (i, c) = read()
        // Blank entries are dropped, and the sets collapse repeats.
        write(i + ids.filter { it.isNotBlank() }, c + codes.filter { it.isNotBlank() })
    }

    fun ids(): Set<String> = read().first
    fun codes(): Set<String> = read().second
    fun isEmpty(): Boolean {
        val (i, c) = read()
        return i.isEmpty() && c.isEmpty()
    }
    fun isNotEmpty(): Boolean = !isEmpty()

    /** Drop only the given entries — other queued intents survive. */
    fun clear(ids: Collection<String>, codes: Collection<String>) {
        val (i, c) = read()
        write(i - ids.toSet(), c - codes.toSet())
    }

    /** True if the id, or a non-blank code, is queued for deletion. */
    fun hides(id: String, code: String): Boolean {
        val (i, c) = read()
        // A blank code never matches, so such a row is hidden only by its id.
        return i.contains(id) || (code.isNotBlank() && c.contains(code))
    }

    /** Replay pending deletes; clears on success, keeps them armed on failure. */
    fun flush(send: (List<String>, List<String>) -> Boolean): Boolean {
        val (ids, codes) = read()
        // An empty queue reports success without calling send.
        if (ids.isEmpty() && codes.isEmpty()) return true
        // A throwing send counts as failure and leaves the queue intact.
        val ok = runCatching { send(ids.toList(), codes.toList()) }.getOrDefault(false)
        // Clears only the snapshot that was sent, so entries added during send stay queued.
        if (ok) clear(ids, codes)
        return ok
    }

    companion object {
        const val KEY = "pending_txn_deletes"
    }
}
