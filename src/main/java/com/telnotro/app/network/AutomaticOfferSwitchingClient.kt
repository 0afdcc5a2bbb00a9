/*
 * Keeps automatic offer-switching rules in local storage and mirrors changes to a server over
 * HTTP. The save and delete methods update the local list first, record the rule id in a pending
 * set, reschedule SwitchScheduler, then try the remote call and clear the pending id only on
 * success. syncPending retries those pending ids. list runs it before fetching server rules,
 * merges them with local ones, stores the merged list, reschedules, and falls back to the local
 * list on any failure. Without a context, nothing is stored locally and both pending sets read as
 * empty.
 */
package com.telnotro.app.network

import android.content.Context
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.SwitchScheduler
import com.telnotro.app.model.AutomaticSwitchingRule
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class AutomaticOfferSwitchingClient(
    private val baseUrl: String,
    private val sessionToken: String,
    private val context: Context? = null
) {
    /**
     * Preference keys under which the pending delete and pending save id sets are stored.
     */
    companion object {
        const val PENDING_DELETE = "switch_pending_delete"
        const val PENDING_SAVE = "switch_pending_save"
    }

    private val client = OkHttpClient()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // Rule ids waiting to be pushed to the server, stored as a comma-separated preference.
    private fun pending(key: String): Set<String> =
        context?.let { LocalStore(it).rawPref(key).orEmpty().split(',').filter { v -> v.isNotBlank() }.toSet() }
            ?: emptySet()

    /**
     * An empty set joins to a blank string, which ifBlank turns into null before it is passed to
     * setRawPref.
     */
    private fun setPending(key: String, ids: Set<String>) {
        context?.let { LocalStore(it).setRawPref(key, ids.joinToString(",").ifBlank { null }) }
    }

    /**
     * Deletes are retried before saves. Each success re-reads the set and removes just that id, so
     * progress persists even if a later call fails: pending deletes {a, b} with a succeeding and b
     * failing leave {b}.
     */
    fun syncPending() {
        val store = context?.let { LocalStore(it) } ?: return
        pending(PENDING_DELETE).forEach { id ->
            if (remoteDelete(id)) setPending(PENDING_DELETE, pending(PENDING_DELETE) - id)
        }
        pending(PENDING_SAVE).forEach { id ->
            val rule = store.loadAutomaticSwitchingRulesLocally().firstOrNull { it.id == id }
            // A pending id whose rule is no longer stored locally is dropped without any network
            // call.
            if (rule == null || remoteSave(rule)) setPending(PENDING_SAVE, pending(PENDING_SAVE) - id)
        }
    }

    fun list(): List<AutomaticSwitchingRule> {
        // Syncing first lets the server copy reflect local edits before it is fetched.
        syncPending()
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/automatic-offer-switching")
            .header("Authorization", "Bearer $sessionToken")
            .get()
            .build()
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Could not load switching rules. Please try again.")
                val body = response.body?.string().orEmpty()
                val array = JSONArray(body)
                val list = mutableListOf<AutomaticSwitchingRule>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(
                        AutomaticSwitchingRule(
                            id = obj.optString(""),
                            ruleName = obj.optString("rule_name"),
                            primaryOfferId = obj.optString("primary_offer_id"),
                            fallbackOfferId = obj.optString("fallback_offer_id"),
                            startTime = obj.optString("start_time"),
                            endTime = obj.optString("end_time"),
                            scheduleType = obj.optString("schedule_type", "Every Day"),
                            ruleDate = if (obj.isNull("rule_date")) null else obj.getString("rule_date"),
                            daysOfWeek = if (obj.isNull("")) null else obj.getString(""),
                            active = obj.optBoolean("active", true),
                            createdAt = obj.optLong("created_at", System.currentTimeMillis())
                        )
                    )
                }
                var result = list.toList()
                val pendingSave = pending(PENDING_SAVE)
                val pendingDelete = pending(PENDING_DELETE)
                context?.let { ctx ->
                    // Merge server rules with local ones: skip rules with unsynced changes,
                    // keep the local B times and re-add rules still waiting to be saved.
                    val local = LocalStore(ctx).loadAutomaticSwitchingRulesLocally()
                    // Server copies of rules with unsynced saves or deletes are ignored, and the
                    // other rules take startTimeB and endTimeB from the local copy because the
                    // parsing above never reads them.
                    val base = result.filter { it.id !in pendingDelete && it.id !in pendingSave }.map { remote ->
                        val keep = local.firstOrNull { it.id == remote.id }
                        if (keep != null) remote.copy(startTimeB = keep.startTimeB, endTimeB = keep.endTimeB) else remote
                    }
                    // For example, with server {r1, r2}, pending save {r2, r3} and local {r1, r2,
                    // r3, r4}, the result is r1 (with local B times), then local r2 and r3. Here
                    // r4 is dropped because it is neither on the server nor pending.
                    result = base + local.filter { it.id in pendingSave }
                    // The merged list replaces local storage, and the scheduler is refreshed so it
                    // acts on it.
                    LocalStore(ctx).saveAutomaticSwitchingRulesLocally(result)
                    SwitchScheduler.reschedule(ctx)
                }
                result
            }
        }.getOrElse {
            // On any failure the cached local rules are returned, or an empty list when there is
            // no context.
            context?.let { LocalStore(it).loadAutomaticSwitchingRulesLocally() } ?: emptyList()
        }
    }

    /**
     * Returns true only for a 2xx response; any exception gives false. The id field is sent only
     * when the rule id is non-blank.
     */
    private fun remoteSave(rule: AutomaticSwitchingRule): Boolean {
        val body = JSONObject().apply {
            rule.id.takeIf { it.isNotBlank() }?.let { put("", it) }
            put("rule_name", rule.ruleName)
            put("primary_offer_id", rule.primaryOfferId)
            put("fallback_offer_id", rule.fallbackOfferId)
            put("start_time", rule.startTime)
            put("end_time", rule.endTime)
            put("schedule_type", rule.scheduleType)
            put("rule_date", rule.ruleDate)
            put("", rule.daysOfWeek)
            put("active", rule.active)
            put("start_time_b", rule.startTimeB)
            put("end_time_b", rule.endTimeB)
        }
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/automatic-offer-switching")
            .header("Authorization", "Bearer $sessionToken")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        return runCatching { client.newCall(request).execute().use { it.isSuccessful } }.getOrDefault(false)
    }

    private fun remoteDelete(id: String): Boolean {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/automatic-offer-switching/$id")
            .header("Authorization", "Bearer $sessionToken")
            .delete()
            .build()
        // A 404 counts as success because the rule is already absent on the server, so the id
        // leaves the pending set.
        return runCatching { client.newCall(request).execute().use { it.isSuccessful || it.code == 404 } }
            .getOrDefault(false)
    }

    /**
     * Upserts the rule locally by id, marks it pending save and removes any pending delete for it,
     * so a later sync cannot delete a re-saved rule. It returns true whatever the remote result,
     * since syncPending retries failures.
     */
    fun save(rule: AutomaticSwitchingRule): Boolean {
        context?.let { ctx ->
            val store = LocalStore(ctx)
            val all = store.loadAutomaticSwitchingRulesLocally().toMutableList()
            val idx = all.indexOfFirst { it.id == rule.id }
            if (idx != -1) all[idx] = rule else all.add(rule)
            store.saveAutomaticSwitchingRulesLocally(all)
            setPending(PENDING_SAVE, pending(PENDING_SAVE) + rule.id)
            setPending(PENDING_DELETE, pending(PENDING_DELETE) - rule.id)
            SwitchScheduler.reschedule(ctx)
        }
        if (remoteSave(rule)) setPending(PENDING_SAVE, pending(PENDING_SAVE) - rule.id)
        return true
    }

    /**
     * Mirrors save: the rule is removed locally, its pending save is cancelled and a pending
     * delete is recorded before the remote attempt. It always returns true.
     */
    fun delete(id: String): Boolean {
        context?.let { ctx ->
            val store = LocalStore(ctx)
            val updated = store.loadAutomaticSwitchingRulesLocally().filterNot { it.id == id }
            store.saveAutomaticSwitchingRulesLocally(updated)
            setPending(PENDING_SAVE, pending(PENDING_SAVE) - id)
            setPending(PENDING_DELETE, pending(PENDING_DELETE) + id)
            SwitchScheduler.reschedule(ctx)
        }
        if (remoteDelete(id)) setPending(PENDING_DELETE, pending(PENDING_DELETE) - id)
        return true
    }
}
