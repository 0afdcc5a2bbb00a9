package com.telnotro.app.execution

import com.telnotro.app.model.AppSettings
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.network.OfferDto
import com.telnotro.app.offline.RenewalSchedule
import com.telnotro.app.utils.UssdPattern
import org.json.JSONObject

/**
 * What a remote change would do, decided before anything is written.
 *
 * Every planner is pure: it reads the request's params and what the phone has now, and answers
 * with a [RemoteChange] (plus, for offers and renewals, the item to write). [RemoteControl]
 * carries out an Apply and answers a Refused as REJECTED. Setting a value that is already in
 * place is applied again, so a repeated request ends the same way as the first.
 */
object RemoteSettings {

    /** The settings the portal may read (snapshot) and change (set_setting). */
    val KEYS: List<String> = listOf(
        "paused", "mode", "receive_sim1", "receive_sim2",
        "auto_save_customers", "engage_bot", "sim", "auto_topup",
    )

    /** Renewals still waiting for their time; only these can be cancelled or switched off. */
    private val WAITING = setOf("SCHEDULED", "PENDING", "PENDING_NETWORK", "AWAITING_TIME", "RETRY_WAIT")

    /** The value of [key] as the portal sees it, or null for a key it may not read. */
    fun current(key: String, s: AppSettings, serviceOn: Boolean, topupOn: Boolean): String? =
        when (key) {
            "paused" -> (!serviceOn).toString()
            "mode" -> if (s.advancedMode) "Advanced" else "Express"
            "receive_sim1" -> s.receiveOnSim1.toString()
            "receive_sim2" -> s.receiveOnSim2.toString()
            "auto_save_customers" -> s.autoSaveCustomers.toString()
            "engage_bot" -> s.engageBot.toString()
            // Dual-SIM USSD reads as "both", otherwise the single SIM's number.
            "sim" -> if (s.ussdBoth) "both" else s.ussdSim.toString()
            "auto_topup" -> topupOn.toString()
            else -> null
        }

    /**
     * A set_setting request: params `key` and `value`. The value is answered in its one spelling
     * ("true"/"false", "Advanced"/"Express", "1"/"2"/"both") whatever its case in the request.
     */
    fun plan(params: JSONObject, s: AppSettings, serviceOn: Boolean, topupOn: Boolean): RemoteChange {
        val key = params.optString("key").trim()
        val previous = current(key, s, serviceOn, topupOn)
            ?: return RemoteChange.Refused("This setting cannot be changed from the portal")
        // optString turns a JSON true or 1 into "true" or "1".
        val asked = params.optString("value").trim()
        val value = when (key) {
            "mode" -> listOf("Advanced", "Express").firstOrNull { it.equals(asked, ignoreCase = true) }
                ?: return RemoteChange.Refused("Use Advanced or Express", previous)
            "sim" -> listOf("1", "2", "both").firstOrNull { it.equals(asked, ignoreCase = true) }
                ?: return RemoteChange.Refused("Use 1, 2 or both", previous)
            else -> flag(asked)?.toString()
                ?: return RemoteChange.Refused("Use true or false", previous)
        }
        return RemoteChange.Apply(key, value, previous)
    }

    /**
     * A set_offer_active request: params `offer_id` and `active`. An Apply comes with the cached
     * offer to change; a refusal with null.
     */
    fun planOffer(params: JSONObject, offers: List<OfferDto>): Pair<OfferDto?, RemoteChange> {
        val id = params.optString("offer_id")
        if (id.isBlank()) return null to RemoteChange.Refused("Choose an offer")
        val offer = offers.firstOrNull { it.id == id }
            ?: return null to RemoteChange.Refused(
                "This offer is not on the phone yet. Open the app so it can sync, then try again",
            )
        val active = flag(params.optString("active"))
            ?: return null to RemoteChange.Refused("Use true or false", offer.active.toString())
        return offer to RemoteChange.Apply("active", active.toString(), offer.active.toString())
    }

    /**
     * A save_renewal request: params `customer_phone`, `offer_id`, `scheduled_date_time`
     * (`yyyy-MM-dd HH:mm` Nairobi time, or a bare clock time for its next daily occurrence),
     * `auto_renew` (default false), `days_count` (default 1) and, to edit one, its `id`. A new
     * renewal takes its id from [newId]. The Apply's value is the renewal's new status.
     */
    fun planSaveRenewal(
        params: JSONObject,
        existing: List<ScheduledRenewal>,
        offers: List<OfferDto>,
        nowMs: Long,
        newId: () -> String,
    ): Pair<ScheduledRenewal?, RemoteChange> {
        val id = params.optString("id").trim()
        val old = if (id.isBlank()) null else existing.firstOrNull { it.id == id }
            ?: return null to RemoteChange.Refused("This renewal is not on the phone")
        if (old?.status == "EXECUTING") {
            return null to RemoteChange.Refused("This renewal is running now", old.status)
        }
        val offerId = params.optString("offer_id")
        if (offerId.isBlank()) return null to RemoteChange.Refused("Choose an offer")
        val offer = offers.firstOrNull { it.id == offerId }
            ?: return null to RemoteChange.Refused(
                "This offer is not on the phone yet. Open the app so it can sync, then try again",
            )
        // The same rule the renewal runner dials with.
        val phone = UssdPattern.normalizePhone(params.optString("customer_phone"))
            ?: return null to RemoteChange.Refused("Enter a valid phone number")
        val text = params.optString("scheduled_date_time").trim()
        val at = RenewalSchedule.parse(text)
            ?: RenewalSchedule.timeOf(text)?.let { RenewalSchedule.nextDaily(it, nowMs) }
            ?: return null to RemoteChange.Refused("Give the time as yyyy-MM-dd HH:mm")
        if (at <= nowMs) return null to RemoteChange.Refused("Choose a time that has not passed")
        val days = params.optInt("days_count", 1)
        if (days < 1) return null to RemoteChange.Refused("Days must be at least 1")
        val label = RenewalSchedule.format(at)
        // As in the app, a second SCHEDULED entry for the same phone, offer and time is not saved.
        existing.firstOrNull {
            it.id != old?.id && it.status == "SCHEDULED" && it.customerPhone == phone &&
                it.offerId == offer.id && it.scheduledDateTime == label
        }?.let { return null to RemoteChange.Refused("This renewal is already scheduled", it.id) }

        val renewal = ScheduledRenewal(
            id = old?.id ?: newId(),
            customerPhone = phone,
            offerId = offer.id,
            offerName = offer.name,
            scheduledDateTime = label,
            scheduledTimestamp = at,
            autoRenew = params.optBoolean("auto_renew", false),
            daysCount = days,
            status = "SCHEDULED",
            createdAt = old?.createdAt ?: nowMs,
            lastResult = old?.lastResult,
        )
        return renewal to RemoteChange.Apply(renewal.id, renewal.status, old?.status ?: "")
    }

    /** A delete_renewal request: param `id`. Any renewal but a running one may go. */
    fun planDeleteRenewal(params: JSONObject, existing: List<ScheduledRenewal>): Pair<ScheduledRenewal?, RemoteChange> {
        val renewal = find(params, existing) ?: return null to missing(params)
        if (renewal.status == "EXECUTING") {
            return null to RemoteChange.Refused("This renewal is running now", renewal.status)
        }
        return renewal to RemoteChange.Apply(renewal.id, "DELETED", renewal.status)
    }

    /** A cancel_renewal request: param `id`. Only a renewal still waiting for its time. */
    fun planCancelRenewal(params: JSONObject, existing: List<ScheduledRenewal>): Pair<ScheduledRenewal?, RemoteChange> {
        val renewal = find(params, existing) ?: return null to missing(params)
        if (renewal.status == "EXECUTING") {
            return null to RemoteChange.Refused("This renewal is running now", renewal.status)
        }
        if (renewal.status !in WAITING) {
            return null to RemoteChange.Refused("This renewal is no longer waiting to run", renewal.status)
        }
        return renewal to RemoteChange.Apply(renewal.id, "CANCELLED", renewal.status)
    }

    /**
     * A set_renewal_enabled request: params `id` and `enabled`. Off stores a waiting renewal as
     * CANCELLED; on schedules a stopped one again, at its own clock time on the next day it can
     * still make if its time has passed. The renewal comes back as it is to be saved.
     */
    fun planToggleRenewal(
        params: JSONObject,
        existing: List<ScheduledRenewal>,
        nowMs: Long,
    ): Pair<ScheduledRenewal?, RemoteChange> {
        val renewal = find(params, existing) ?: return null to missing(params)
        val enabled = flag(params.optString("enabled"))
            ?: return null to RemoteChange.Refused("Use true or false", renewal.status)
        if (renewal.status == "EXECUTING") {
            return null to RemoteChange.Refused("This renewal is running now", renewal.status)
        }
        val updated = when {
            !enabled -> if (renewal.status in WAITING) renewal.copy(status = "CANCELLED") else renewal
            renewal.status in WAITING -> renewal
            else -> {
                val at = RenewalSchedule.parse(renewal.scheduledDateTime)?.takeIf { it > nowMs }
                    ?: RenewalSchedule.timeOf(renewal.scheduledDateTime)
                        ?.let { RenewalSchedule.nextDaily(it, nowMs) }
                    ?: return null to RemoteChange.Refused("This renewal has no time to run at", renewal.status)
                renewal.copy(
                    scheduledDateTime = RenewalSchedule.format(at),
                    scheduledTimestamp = at,
                    status = "SCHEDULED",
                )
            }
        }
        return updated to RemoteChange.Apply(updated.id, updated.status, renewal.status)
    }

    /** "true"/"false" in any case; anything else is no answer. */
    private fun flag(text: String): Boolean? = when {
        text.trim().equals("true", ignoreCase = true) -> true
        text.trim().equals("false", ignoreCase = true) -> false
        else -> null
    }

    private fun find(params: JSONObject, existing: List<ScheduledRenewal>): ScheduledRenewal? {
        val id = params.optString("id").trim()
        return if (id.isBlank()) null else existing.firstOrNull { it.id == id }
    }

    private fun missing(params: JSONObject): RemoteChange.Refused =
        if (params.optString("id").isBlank()) RemoteChange.Refused("Choose a renewal")
        else RemoteChange.Refused("This renewal is not on the phone")
}
