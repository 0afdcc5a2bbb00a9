/*
 * Runs an Express-mode retry for one transaction. One entry point resolves the dial code, SIM and
 * offer from the cached offers by USSD code; both it and retryTransaction then go through the
 * shared sequence of dialling, logging, chaining and reporting. The USSD reply is logged to the
 * store's response log, may be continued through the offer's fallback chain, and the final verdict
 * goes to ResultReporter.
 */
package com.telnotro.app.transactions

import android.content.Context
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.ResponseTexts
import com.telnotro.app.execution.ChainResult
import com.telnotro.app.execution.ExpressChainRun
import com.telnotro.app.execution.UssdRunner
import com.telnotro.app.network.OfferDto
import com.telnotro.app.utils.ExpressUssd

/**
 * Retries one transaction in Express mode from its USSD code alone: the cached offer whose code
 * or executable code is [expressCode] supplies the code dialled, the SIM and the fallback chain
 * (without one, [expressCode] is dialled on SIM 0 and nothing is chained). Returns true only when
 * the final state is SUCCESSFUL.
 */
suspend fun retryExpressRow(
    context: Context,
    expressCode: String?,
    customerPhone: String?,
    providerCode: String,
): Boolean {
    val store = LocalStore(context)
    // A null or blank code skips the lookup, so offer stays null. Otherwise the first cached offer
    // whose code or executable code equals it exactly wins.
    val offer = expressCode?.takeIf { it.isNotBlank() }?.let { code ->
        store.cachedOffers().find { it.code == code || it.executableCode == code }
    }
    // Example: expressCode "A" matching an offer whose executableCode is "B" dials "B" on that
    // offer's SIM. With no match, "A" itself is dialled on SIM 0 and the offer passed on is null.
    val result = runExpressRetry(
        context, store, offer?.executableCode ?: expressCode, customerPhone,
        offer?.dialingSim ?: 0, providerCode, offer,
    )
    // Every other state, pending ones included, gives false.
    return result.state == "SUCCESSFUL"
}

/**
 * The Express retry shared by [retryExpressRow] and [retryTransaction]: dials [dialCode] for
 * [phone] on [sim], logs the reply under [providerCode], continues the fallback chain when an
 * [offer] matched and there is a number (its verdict replaces the dial's own), and reports the
 * verdict. Returns the final state, the response text and the chain attempts.
 */
internal suspend fun runExpressRetry(
    context: Context,
    localStore: LocalStore,
    dialCode: String?,
    phone: String?,
    sim: Int,
    providerCode: String,
    offer: OfferDto?,
): ChainResult {
    // providerCode is passed as the transaction code, so the dial, the log entry and the report
    // all share one key.
    val ussdResult = UssdRunner.runExpress(context, dialCode, phone, sim, transactionCode = providerCode)
    // The first run is logged before any chain continuation.
    localStore.responseLog().addRun(providerCode, System.currentTimeMillis(), ResponseTexts.of(ussdResult), ussdResult)
    // Chaining needs a matched offer and a non-blank phone number.
    val chainRun = if (offer != null && !phone.isNullOrBlank()) {
        // This verdict is passed in as the starting point, tagged "RETRY".
        ExpressChainRun.continueIfRecommended(
            context, localStore, offer, providerCode, phone,
            ExpressUssd.stateOf(ussdResult), ExpressUssd.evidenceOf(ussdResult), "RETRY"
        )
    } else null
    // When no chain ran, or the chain call returned null, the dial's own state and evidence become
    // the result, with no attempts.
    val result = chainRun ?: ChainResult(ExpressUssd.stateOf(ussdResult), ExpressUssd.evidenceOf(ussdResult), emptyList())
    // The report is always sent before returning, whatever the state. The offer id is included
    // only when an offer matched.
    ResultReporter.reportByCode(context, providerCode, result.state, result.evidence, result.attempts, offer?.id)
    return result
}
