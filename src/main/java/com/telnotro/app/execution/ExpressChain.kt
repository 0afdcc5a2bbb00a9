package com.telnotro.app.execution

import com.telnotro.app.network.ChainOffer
import com.telnotro.app.network.OfferDto
import org.json.JSONObject

/**
 * Rules for rotating an express offer chain to the next offer when the current offer is exhausted.
 *
 * Rotation happens when an offer fails with "already recommended" style wording, or with one of the
 * [failedTriggers] error codes. Evidence that looks like a submitted request never rotates, and an
 * offer that was already attempted is never run again.
 */
object ExpressChain {

    /**
     * Ends with ": " so [finalEvidence] can append the last response directly.
     */
    const val EXHAUSTED =
        "All configured offers were exhausted (each returned already recommended). Last Safaricom response: "

    /**
     * Wording for an offer that was refused because it was already recommended, or already purchased,
     * received or taken.
     */
    val recommended = Regex(
        "already\\s+(been\\s+)?recommended|" +
        "recommended\\s+(this\\s+|the\\s+same\\s+)?(offer|bundle)?\\s*already|" +
        "ALREADY_RECOMMENDED|" +
        "already\\s+(purchased|bought|received|taken)\\s+(this|the\\s+same|that)\\s+(offer|bundle|product)",
        RegexOption.IGNORE_CASE
    )

    // Wording of an accepted request, matched over evidence with negated success forms stripped.
    // Evidence that looks submitted is never treated as a chain trigger.
    private val submittedWording = Regex(
        "(submitted|processed|completed|sent|recommended|accepted|received)\\s+successfully|" +
        "successfully\\s+(submitted|processed|completed|sent|recommended|accepted|received)|" +
        "you\\s+will\\s+(shortly\\s+)?receive|" +
        "being\\s+processed|" +
        "request\\s+(has\\s+been\\s+)?(received|accepted|submitted)|" +
        "has\\s+been\\s+(submitted|processed|accepted)",
        RegexOption.IGNORE_CASE
    )
    // Negated success forms, stripped before checking [submittedWording] so a negation can't pass as a confirmation.
    private val negatedSuccess = Regex(
        "(not|un|never|n't)\\s*(been\\s+|be\\s+|was\\s+|were\\s+)?(\\w+\\s+)?successful(ly)?",
        RegexOption.IGNORE_CASE
    )

    /** Whether the evidence says the request was accepted. Negated success forms are stripped first. */
    fun looksSubmitted(evidence: String?): Boolean =
        !evidence.isNullOrBlank() && submittedWording.containsMatchIn(evidence.replace(negatedSuccess, " "))

    /**
     * The terminal evidence for a possibly rotated sale. When more than one offer ran and the last one
     * still failed as already recommended, a plain reason is prepended; otherwise the last attempt's own
     * evidence is returned unchanged.
     */
    fun finalEvidence(attempts: List<ChainAttempt>): String {
        // Throws on an empty list; [continueFrom] always returns at least its first attempt.
        val last = attempts.last()
        // A single attempt keeps its own evidence: nothing rotated, so nothing was exhausted.
        return if (attempts.size > 1 && isRecommendationFailure(last.state, last.evidence))
            EXHAUSTED + last.evidence
        else last.evidence
    }

    /**
     * Merge a stored chain with the offers currently known.
     *
     * - [ChainOffer.custom] entries are always kept as stored.
     * - An entry whose offer is in [current] gets its live fields copied over the stored snapshot.
     * - An entry whose offer is missing from [current] is dropped, but only when [current] is not empty,
     *   so an empty offer list never silences the chain.
     *
     * The chain's own order is kept.
     */
    fun refresh(chain: List<ChainOffer>, current: List<OfferDto>): List<ChainOffer> {
        // With duplicate ids the later offer wins.
        val byId = current.associateBy { it.id }
        return chain
            .filter { it.custom || current.isEmpty() || (it.offerId in byId) }
            .map { snap ->
                val live = byId[snap.offerId]
                // An entry with no live offer (custom, or any entry when current is empty) stays
                // as stored.
                if (live == null) snap else snap.copy(
                    name = live.name,
                    price = live.price,
                    product = live.product,
                    validity = live.validity,
                    active = live.active,
                    ussdCode = live.executableCode,
                    dialingSim = live.dialingSim
                )
            }
    }

    /**
     * The key of the stored chain that applies to `primary`: its own id when a chain is configured for it,
     * otherwise the id of the first other offer with the same name or executable code that has a non-empty
     * configured chain, or null.
     */
    fun fallbackSource(
        primary: OfferDto,
        offers: List<OfferDto>,
        configured: (String) -> List<ChainOffer>?
    ): String? {
        // A configured but empty chain still claims the primary; other offers count only with a
        // non-empty chain.
        if (configured(primary.id) != null) return primary.id
        return offers.firstOrNull { other ->
            isSameOffer(primary, other) && !configured(other.id).isNullOrEmpty()
        }?.id
    }

    /**
     * Excludes the primary itself. Blank codes never match each other, otherwise every offer
     * without a code would count as the same.
     */
    private fun isSameOffer(primary: OfferDto, other: OfferDto): Boolean =
        other.id != primary.id && (
            other.name.trim().equals(primary.name.trim(), ignoreCase = true) ||
            (primary.executableCode.isNotBlank() && other.executableCode == primary.executableCode)
        )

    /**
     * The short-code family (e.g. `*444`) an offer is dialled from. Taken from `source_ussd_code` or
     * `start_code` in the route config, falling back to the USSD code. Empty or malformed config falls
     * back to the USSD code; no match gives an empty string.
     */
    fun sourceOf(ussdCode: String?, routeConfig: String? = null): String {
        // Null or empty config makes JSONObject throw; cfg is then null and the USSD code is used.
        val cfg = runCatching { JSONObject(routeConfig.orEmpty()) }.getOrNull()
        val src = (cfg?.optString("source_ussd_code")?.takeIf { it.isNotBlank() }
            ?: cfg?.optString("start_code").orEmpty())
        // Keeps only the leading star and digits: "*444*2#" gives "*444". A code not starting with
        // "*" gives "".
        return ("^\\*\\d+".toRegex().find(src.ifBlank { ussdCode.orEmpty() }.trim())?.value ?: "")
    }

    // Source families whose chains must stay within their own short code.
    private val sealedSources = setOf("*444")

    /**
     * Narrow a chain to offers from the primary's own source family, but only for a family in
     * [sealedSources]. Otherwise the chain is returned whole. Order is preserved.
     */
    fun withinSource(primary: OfferDto, chain: List<ChainOffer>): List<ChainOffer> {
        // The primary's route config can set its family; chain entries are judged by their USSD
        // code alone.
        val src = sourceOf(primary.executableCode, primary.routeConfig)
        if (src !in sealedSources) return chain
        // Entries with no USSD code give "" and are dropped for sealed families.
        return chain.filter { sourceOf(it.ussdCode) == src }
    }

    /**
     * Classify an attempt's outcome into the trigger that warrants trying the next offer, or null:
     *  - "ALREADY_RECOMMENDED" when [isRecommendationFailure] holds.
     *  - "FAILED" when the state is FAILED and the evidence starts with one of the [failedTriggers] codes.
     *
     * Evidence that looks submitted always gives null.
     */
    fun triggerCategory(state: String, evidence: String?): String? =
        when {
            // Checked first, so accepted wording that mentions being recommended never rotates the
            // chain.
            looksSubmitted(evidence) -> null
            isRecommendationFailure(state, evidence) -> "ALREADY_RECOMMENDED"
            // Anchored at the start: a code quoted later in the evidence doesn't count.
            state == "FAILED" && failedTriggers.containsMatchIn(evidence.orEmpty()) -> "FAILED"
            else -> null
        }

    // Error codes at the start of FAILED evidence that let the chain move on to the next offer.
    private val failedTriggers =
        Regex("^\\s*(INSUFFICIENT_AIRTIME|CARRIER_ERROR|UNEXPECTED_MENU)\\b")

    /**
     * Whether a FAILED attempt's evidence matches [recommended] without looking submitted.
     */
    fun isRecommendationFailure(state: String, evidence: String?): Boolean =
        state == "FAILED" && !evidence.isNullOrBlank() && recommended.containsMatchIn(evidence) && !looksSubmitted(evidence)

    /**
     * The first entry after `currentId` in the chain (from the start when it isn't found) that is active,
     * not yet tried and not `currentId` itself, or null.
     */
    fun nextOffer(chain: List<ChainOffer>, currentId: String, tried: Set<String>): ChainOffer? =
        chain
            .drop(chain.indexOfFirst { it.offerId == currentId } + 1)
            .firstOrNull { it.active && it.offerId !in tried && it.offerId != currentId }

    /**
     * Drive the rotation from the offer that just ran: run each following offer in the chain while
     * [shouldContinue] holds for the last attempt and the sale was not completed meanwhile. Each offer is
     * attempted at most once. Returns all attempts, starting with [first].
     */
    suspend fun continueFrom(
        requestedOfferId: String,
        first: ChainAttempt,
        chain: List<ChainOffer>,
        shouldContinue: (ChainAttempt) -> Boolean = { isRecommendationFailure(it.state, it.evidence) },
        completedMeanwhile: () -> Boolean = { false },
        runOffer: suspend (ChainOffer) -> Pair<String, String>
    ): List<ChainAttempt> {
        val attempts = mutableListOf(first)
        var last = first
        // Ends because each pass adds one offer id to the tried set and the chain is finite.
        // [completedMeanwhile] is checked before every run, so a finished sale starts no further
        // offer.
        while (shouldContinue(last) && !completedMeanwhile()) {
            // Includes [first], so the offer that just ran is never rerun.
            val attempted = attempts.map { it.offerId }.toSet()
            // When last.offerId isn't in the chain, indexOfFirst gives -1 and the search starts
            // from the chain's head.
            val next = nextOffer(chain, last.offerId, attempted) ?: break
            val (state, evidence) = runOffer(next)
            last = ChainAttempt(next.offerId, state, evidence, next.name, next.price)
            attempts += last
        }
        return attempts
    }
}
