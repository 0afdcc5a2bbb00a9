package com.telnotro.app.execution

import android.content.Context
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.OfferSync
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone

/**
 * Arithmetic for AUTOMATIC SWITCHING.
 *
 * A rule is read as:
 * Fallback empty  → Phase A (`startTime`→`endTime`) = on; else off.
 * Fallback set    → A = on; Phase B (`startTimeB`→`endTimeB`, or the
 *                   reverse of A when those are unset) = fallback offer on;
 *                   primary off. Gaps between A and B = both off.
 */
object SwitchEngine {

    /**
     * Default zone for every window calculation below; rule times are read as wall-clock minutes
     * in this zone.
     */
    val NAIROBI: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")

    /** "21:30" → 1290. Null for anything that isn't a valid HH:MM. */
    fun minutes(t: String): Int? {
        val parts = t.trim().split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // Rejects "24:00" and "12:60"; a blank or one-part string already failed the size check.
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    private fun minuteOfDay(nowMs: Long, zone: TimeZone): Int {
        // Result is 0..1439; seconds and milliseconds are ignored, so a window edge takes effect
        // for its whole minute.
        val cal = Calendar.getInstance(zone).apply { timeInMillis = nowMs }
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    /** Has the fallback leg configured (paired) or is it a one-phase rule. */
    fun paired(rule: AutomaticSwitchingRule): Boolean =
        rule.fallbackOfferId.isNotBlank()

    /**
     * Phase B's window. When `startTimeB/endTimeB` are unset, invalid or
     * equal, B defaults to the REVERSED A window.
     */
    fun windowB(rule: AutomaticSwitchingRule): Pair<Int, Int>? {
        if (!paired(rule)) return null
        val s = minutes(rule.startTimeB)
        val e = minutes(rule.endTimeB)
        // Equal B times would make B cover the whole day, so they fall through to the reversed A
        // window.
        if (s != null && e != null && s != e) return s to e
        val sa = minutes(rule.startTime) ?: return null
        val ea = minutes(rule.endTime) ?: return null
        // A 06:00→22:00 gives B 22:00→06:00, so B fills exactly the hours A leaves off.
        return ea to sa
    }

    /**
     * Which variant governs at [nowMs] in [zone] (windows may roll over
     * midnight): "A", "B", "GAP" (outside both windows) or null
     * (rule not active, unparseable times or a zero-length A window).
     */
    fun variantAt(rule: AutomaticSwitchingRule, nowMs: Long, zone: TimeZone = NAIROBI): String? {
        if (!rule.active) return null
        val sa = minutes(rule.startTime) ?: return null
        val ea = minutes(rule.endTime) ?: return null
        // With start equal to end, inWindow would be true at every minute, so this case is treated
        // as not governing.
        if (sa == ea) return null
        val now = minuteOfDay(nowMs, zone)
        if (inWindow(now, sa, ea)) return "A"
        // An unpaired rule has no B, so outside A it is always GAP.
        val win = windowB(rule) ?: return "GAP"
        return if (inWindow(now, win.first, win.second)) "B" else "GAP"
    }

    /** Earliest window edge (today or tomorrow) strictly after [nowMs] whose
     *  variant differs from [nowMs]'s; null when no variant governs now. */
    fun nextTransition(rule: AutomaticSwitchingRule, nowMs: Long, zone: TimeZone = NAIROBI): Long? {
        val cur = variantAt(rule, nowMs, zone) ?: return null
        val win = windowB(rule)
        // Every edge of A and B, deduplicated; the variant can only change at one of these
        // minutes.
        val edges = listOfNotNull(
            minutes(rule.startTime), minutes(rule.endTime), win?.first, win?.second
        ).distinct()
        val cal = Calendar.getInstance(zone)
        var best: Long? = null
        // Also checking tomorrow covers the case where every remaining edge today is already past.
        for (dayOffset in 0..1) {
            for (e in edges) {
                // add and set mutate the calendar, so it is rebuilt from nowMs for each candidate.
                cal.timeInMillis = nowMs
                cal.add(Calendar.DAY_OF_YEAR, dayOffset)
                cal.set(Calendar.HOUR_OF_DAY, e / 60)
                cal.set(Calendar.MINUTE, e % 60)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                val t = cal.timeInMillis
                // An edge at the current minute is not a transition; it must be strictly later.
                if (t <= nowMs) continue
                if (best != null && t >= best) continue
                // Only edges whose variant differs from the current one count, so an edge shared
                // by A's end and B's start is not skipped.
                if (variantAt(rule, t, zone) != cur) best = t
            }
        }
        return best
    }

    /** Card display: where we are now and when it next changes. A "GAP"
     *  next variant is shown as "off". */
    data class RuleStatus(
        val active: Boolean,
        val variant: String?,     // "A" | "B" | "GAP" | null (not running)
        val nextAt: Long?,
        val nextVariant: String?, // "A" | "B" | "off" | null
        val aName: String,
        val bName: String         // "" for a one-phase rule
    )

    fun status(
        rule: AutomaticSwitchingRule,
        offers: List<OfferDto>,
        nowMs: Long,
        zone: TimeZone = NAIROBI
    ): RuleStatus {
        val v = variantAt(rule, nowMs, zone)
        val next = nextTransition(rule, nowMs, zone)
        fun disp(x: String?) = if (x == "GAP") "off" else x
        return RuleStatus(
            active = rule.active,
            variant = v,
            nextAt = next,
            nextVariant = disp(if (v != null && next != null) variantAt(rule, next, zone) else null),
            aName = offers.find { it.id == rule.primaryOfferId }?.name ?: "Offer",
            bName = if (paired(rule)) offers.find { it.id == rule.fallbackOfferId }?.name ?: "Offer"
            else ""
        )
    }

    /** Desired per-offer flags right now: only governed offers appear. */
    fun desired(rules: List<AutomaticSwitchingRule>, nowMs: Long, zone: TimeZone = NAIROBI): Map<String, Boolean> {
        val out = LinkedHashMap<String, Boolean>()
        for (rule in rules) {
            val v = variantAt(rule, nowMs, zone) ?: continue
            // When several rules govern the same offer, the later rule in the list wins.
            out[rule.primaryOfferId] = v == "A"
            if (paired(rule)) out[rule.fallbackOfferId] = v == "B"
        }
        return out
    }

    private fun withFlags(o: OfferDto, on: Boolean, price: Int = o.price): OfferDto {
        val status = if (on) "Available" else "Disabled"
        // Returns the same instance when nothing differs, so no sync edit is recorded.
        if (o.active == on && o.status == status && o.price == price) return o
        return o.copy(
            price = price,
            active = on,
            status = status,
            syncState = OfferSync.markEdited(o.syncState)
        )
    }

    /**
     * Pure core of [apply].
     *
     * `switch_originals` shape:
     * `{ "<offerId>": { "active": bool, "status": string, "price": number } }`.
     *
     * Governed offers are snapshotted before their first change; offers no
     * longer governed are restored from their snapshot, which is then dropped.
     */
    fun applyTo(
        offers: List<OfferDto>,
        rules: List<AutomaticSwitchingRule>,
        originals: JSONObject,
        nowMs: Long,
        zone: TimeZone = NAIROBI
    ): Pair<List<OfferDto>, JSONObject> {
        val want = desired(rules, nowMs, zone)
        // Governed fallback offers take the price of their rule's PRIMARY offer.
        val mirror = HashMap<String, Int>() // fallbackId -> primary price (this tick)
        for (rule in rules) {
            // want only contains offers of rules that govern now, so idle rules do not mirror
            // prices.
            if (!rule.active || !paired(rule) || rule.fallbackOfferId !in want) continue
            // If the primary offer is not cached, the fallback keeps its own price.
            val basePrice = offers.find { it.id == rule.primaryOfferId }?.price ?: continue
            mirror[rule.fallbackOfferId] = basePrice
        }
        val originals = JSONObject(originals.toString()) // defensive copy
        val updated = offers.map { o ->
            val desired = want[o.id]
            when {
                desired != null -> {
                    // Only the first change is snapshotted; later ticks must not overwrite the
                    // pre-switch values with switched ones.
                    if (!originals.has(o.id)) {
                        originals.put(
                            o.id,
                            JSONObject()
                                .put("active", o.active)
                                .put("status", o.status)
                                .put("price", o.price)
                        )
                    }
                    val newPrice = mirror[o.id] ?: o.price
                    withFlags(o, desired, newPrice)
                }
                originals.has(o.id) -> {
                    val snap = originals.getJSONObject(o.id)
                    originals.remove(o.id)
                    val restored = o.copy(
                        price = snap.optInt("price", o.price),
                        active = snap.optBoolean("active", true),
                        status = snap.optString("status", "Available")
                    )
                    // The offer is marked edited only when restoring actually changed it.
                    if (restored != o) restored.copy(syncState = OfferSync.markEdited(o.syncState))
                    else o
                }
                else -> o
            }
        }
        return updated to originals
    }

    /**
     * Applies the switching rules to the cached offers and persists the
     * originals snapshot. No-op when no rule is active and nothing is held.
     * Returns whether the offers cache changed.
     */
    @Synchronized
    fun apply(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        val store = LocalStore(context)
        val rules = store.loadAutomaticSwitchingRulesLocally()
        val originals = JSONObject(store.rawPref(ORIGINALS) ?: "{}")
        // No active rule and no snapshot means nothing to switch or restore.
        if (rules.none { it.active } && originals.length() == 0) return false

        val offers = store.cachedOffers()
        val (updated, newOriginals) = applyTo(offers, rules, originals, nowMs)
        // Structural list equality, so an unchanged tick writes nothing.
        val changed = updated != offers
        if (changed) store.saveCachedOffers(updated)
        // The snapshot is persisted on its own, since it can change without any offer changing.
        if (newOriginals.toString() != originals.toString())
            store.setRawPref(ORIGINALS, newOriginals.toString())
        return changed
    }

    /**
     * Half-open range with the end excluded; s > e wraps midnight, e.g. 22:00→06:00 covers
     * 1320..1439 and 0..359.
     */
    private fun inWindow(now: Int, s: Int, e: Int): Boolean =
        if (s < e) now in s until e else (now >= s || now < e)

    private const val ORIGINALS = "switch_originals"
}
