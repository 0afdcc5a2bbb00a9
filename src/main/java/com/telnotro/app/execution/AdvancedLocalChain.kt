package com.telnotro.app.execution

import android.content.Context
import com.telnotro.app.data.FallbackConfigStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.ChainOffer
import com.telnotro.app.network.OfferDto
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local fallback chain for advanced orders.
 *
 * Reuses [ExpressChain]'s trigger and selection rules. Attempts are cached per transaction
 * code on [LocalStore].
 */
object AdvancedLocalChain {

    // A field without accessors, so setPending below does not clash with a generated setter.
    @Volatile
    @JvmField
    var pending = false

    /** Set while a connection retry or the next route is being launched. */
    fun setPending(value: Boolean) {
        pending = value
    }

    class Step(val next: Next?, val attempts: List<ChainAttempt>)

    class Next(val offer: ChainOffer, val attempts: List<ChainAttempt>)

    /**
     * The code is uppercased, so codes that differ only in case share one attempt list.
     */
    private fun key(code: String) = "adv_attempts_${code.uppercase()}"

    fun load(store: LocalStore, code: String): List<ChainAttempt> {
        // A missing or malformed stored value makes parsing throw, which is caught and read as no
        // attempts.
        val array = runCatching {
            JSONArray(store.rawPref(key(code)).orEmpty())
        }.getOrNull() ?: return emptyList()
        return (0 until array.length()).map { ChainAttempt.fromJson(array.getJSONObject(it)) }
    }

    fun save(store: LocalStore, code: String, list: List<ChainAttempt>) {
        // An empty list writes null and removes the entry instead of storing an empty array.
        store.setRawPref(
            key(code),
            if (list.isEmpty()) null
            else JSONArray(list.map { it.toJson() }).toString()
        )
    }

    /**
     * Called right after a run completes. Records [state]/[evidence] as a ChainAttempt.
     * Returns a step carrying the next offer to run (and the updated attempts) when the chain
     * should continue, or a step without a next offer when the chain ends (trigger missed, no
     * further eligible offer, or the order lacks a code or offer id).
     */
    fun onRunFinished(
        context: Context,
        order: JSONObject,
        state: String,
        evidence: String,
    ): Step {
        // optString gives a blank value for absent keys, so the check below also covers missing
        // fields.
        val code = order.optString("transaction_code")
        val previousOfferId = order.optString("offer_id")
        val store = LocalStore(context)
        if (code.isBlank() || previousOfferId.isBlank()) return Step(null, emptyList())

        val offers = store.cachedOffers()
        val previous = offers.firstOrNull { it.id == previousOfferId }
        // This run is appended after the stored attempts, so the first element is the earliest
        // attempt and the last is this run. Name and price come from the cached offer when
        // present, else from the order.
        val attempts = load(store, code) + ChainAttempt(
            previousOfferId,
            state,
            evidence,
            previous?.name ?: order.optString("offer_name"),
            previous?.price ?: order.optInt("amount"),
        )

        val next = pick(attempts, offers, store.fallbackConfigs())
        // When the chain ends, the stored attempts are cleared, but the returned step still
        // carries the full list including this run.
        if (next == null) {
            save(store, code, emptyList())
            return Step(null, attempts)
        }

        save(store, code, attempts)
        return Step(Next(next, attempts), attempts)
    }

    fun pick(
        attempts: List<ChainAttempt>,
        offers: List<OfferDto>,
        configs: FallbackConfigStore,
    ): ChainOffer? {
        // With no attempts there is nothing to chain from.
        val first = attempts.firstOrNull() ?: return null
        val last = attempts.last()

        // Trigger check: both the first and the last attempt must map to a trigger category.
        val poolName = ExpressChain.triggerCategory(first.state, first.evidence)
            ?: return null
        // The last attempt must also hit a trigger, but only the first attempt's category picks
        // the pool.
        ExpressChain.triggerCategory(last.state, last.evidence) ?: return null

        val anchorOffer = offers.firstOrNull { it.id == first.offerId } ?: return null
        // Without a separate fallback source, the offer's own id serves as the source.
        val source = ExpressChain.fallbackSource(anchorOffer, offers) { id ->
            configs.load(id)?.offers
        } ?: anchorOffer.id
        // Pausing either the source or the offer itself stops the chain.
        if (configs.isPaused(source) || configs.isPaused(anchorOffer.id)) return null

        val pool = configs.load(source)?.offers.orEmpty()
            .let { ExpressChain.refresh(it, offers) }
            .filter { it.category == poolName }

        val scoped = ExpressChain.withinSource(anchorOffer, pool)
        // Every attempted id plus the anchor offer is passed as already tried.
        val tried = attempts.map { it.offerId }.toSet() + anchorOffer.id
        return ExpressChain.nextOffer(scoped, last.offerId, tried)
    }

    fun start(
        context: Context,
        order: JSONObject,
        next: ChainOffer,
        offers: List<OfferDto>,
    ): String? {
        val customer = order.optString("customer_phone")
        // Returns a message string in every branch. An uncached offer can still run only if it is
        // custom and carries a USSD code.
        val cachedOffer = offers.firstOrNull { it.id == next.offerId }
        if (cachedOffer == null) {
            if (next.custom && next.ussdCode.isNotBlank()) {
                return UssdRunner.startAdvanced(
                    context,
                    next.ussdCode,
                    customer,
                    next.dialingSim,
                    null,
                    transactionCode = order.optString("transaction_code"),
                    offerId = next.offerId,
                )
            }
            return "Fallback '${next.name}' is not available on this phone."
        }
        // A Blocked plan returns its reason without dialing.
        return when (val plan = SmartOfferLaunch.prepare(cachedOffer, customer)) {
            is LaunchPlan.Blocked -> plan.reason
            is LaunchPlan.Ready -> UssdRunner.startAdvanced(
                context,
                plan.ussdCode,
                customer,
                cachedOffer.dialingSim,
                plan.routeConfig,
                transactionCode = order.optString("transaction_code"),
                offerId = cachedOffer.id,
            )
        }
    }
}
