package com.telnotro.app.execution

import android.content.Context
import android.util.Log
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.ResponseTexts
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.UssdChainClient
import com.telnotro.app.utils.ExpressUssd

/**
 * Runs the same-source fallback chain for an Express order whose primary USSD did not take
 * effect.
 *
 * Only same-source options in the category that triggered the chain are tried.
 */
object ExpressChainRun {

    private const val TAG = "ExpressChainRun"

    /**
     * If [state] is chain-eligible, refresh the source's option list and run its eligible
     * same-source options. Returns the resulting [ChainResult] (the original state and evidence
     * when the source is paused or no option was eligible).
     */
    suspend fun continueIfRecommended(
        context: Context,
        store: LocalStore,
        offer: OfferDto,
        transactionCode: String,
        recipient: String?,
        state: String,
        evidence: String,
        label: String = "EXPRESS",
    ): ChainResult {
        // A null category means the chain does not apply, so the primary state and evidence come
        // back unchanged with no attempts.
        val category = ExpressChain.triggerCategory(state, evidence)
            ?: return ChainResult(state, evidence, emptyList())
        val client = UssdChainClient(
            com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL,
            null,
            store.deviceToken(),
            store,
        )
        val fallbackConfigs = store.fallbackConfigs()
        // Without a resolvable fallback source, the offer's own id serves as the source.
        val sourceId = ExpressChain.fallbackSource(
            offer,
            store.cachedOffers(),
        ) { id -> fallbackConfigs.load(id)?.offers } ?: offer.id
        // A pause on either the resolved source or the offer itself stops the chain before any
        // option list is fetched.
        if (fallbackConfigs.isPaused(sourceId) || fallbackConfigs.isPaused(offer.id)) {
            return ChainResult(state, evidence, emptyList())
        }
        // Stored config wins; otherwise fetch, and if the fetch throws, use the client's cached
        // list.
        val chain = fallbackConfigs.load(sourceId)?.offers
            ?: runCatching { client.fetchFallbacks(sourceId) }.getOrElse { client.cachedFallbacks(sourceId) }
        // Only options in the triggering category that stay within the offer's source remain.
        val eligible = ExpressChain.refresh(chain, store.cachedOffers())
            .filter { it.category == category }
            .let { ExpressChain.withinSource(offer, it) }
        if (eligible.isEmpty()) return ChainResult(state, evidence, emptyList())

        val log = store.responseLog()
        val results = ExpressChain.continueFrom(
            requestedOfferId = offer.id,
            first = ChainAttempt(offer.id, state, evidence),
            chain = eligible,
            shouldContinue = { attempt -> ExpressChain.triggerCategory(attempt.state, attempt.evidence) != null },
            completedMeanwhile = { ConnectionRetry.alreadyCompleted(store, transactionCode) },
        ) { fallback ->
            val response = UssdRunner.runExpress(
                context, fallback.ussdCode, recipient, fallback.dialingSim,
                transactionCode = transactionCode,
            )
            Log.d(TAG, "$label chain '${fallback.name}' -> ${ExpressUssd.stateOf(response)}")
            // Each fallback reply is logged under the order's transaction code, alongside the
            // primary's entries.
            log.add(
                transactionCode, System.currentTimeMillis(),
                ResponseTexts.kind("fallback", response), ResponseTexts.of(response),
            )
            ExpressUssd.stateOf(response) to ExpressUssd.evidenceOf(response)
        }
        // State comes from the last attempt; evidence is combined across all attempts.
        return ChainResult(results.last().state, ExpressChain.finalEvidence(results), results)
    }
}
