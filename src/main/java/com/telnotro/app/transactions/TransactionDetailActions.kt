/*
 * Retry logic and small helpers behind a transaction's detail actions. The retry finds a cached
 * offer for the transaction and picks the dial code and SIM. It then either starts an Advanced
 * launch and hands the reason to applyRetryResult, or runs the shared Express retry and writes the
 * outcome into the caller's Compose states on the main thread. A helper works out which offer's
 * fallback configuration applies and whether it has offers or is paused; an icon shows the retry
 * action.
 */
package com.telnotro.app.transactions

import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.ExpressChain
import com.telnotro.app.execution.LaunchPlan
import com.telnotro.app.execution.SmartOfferLaunch
import com.telnotro.app.execution.UssdRunner
import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.network.OfferDto
import com.telnotro.app.ui.Green
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Can run on a background dispatcher, since every MutableState write and the Toast are moved to
 * Dispatchers.Main. On the Express path isRetryingNow is cleared here; the Advanced path passes it
 * on to applyRetryResult.
 */
internal suspend fun retryTransaction(
    localStore: LocalStore,
    tx: LiveTransactionDto,
    context: Context,
    onRefreshAccountBalance: () -> Unit,
    isRetryingNow: MutableState<Boolean>,
    retryAttemptCount: MutableState<Int>,
    retryResponses: MutableState<List<String>>,
    actualUssdResponse: MutableState<String?>,
    retryCurrentStatusDisplay: MutableState<String?>,
) {
    val settings = localStore.loadSettings()
    val offerName = tx.offerName
    val offerCode = tx.offerCode
    // Match the cached offer by id, name, code or partial name
    val cachedOffers = localStore.cachedOffers()
    val matchedOffer = cachedOffers.find {
        // The first cached offer matching id, name or code exactly wins, so cache order decides
        // between several; a partial name match is taken only when none matches exactly.
        it.id == offerName || it.name.equals(offerName, ignoreCase = true) ||
            it.code == offerCode
    } ?: cachedOffers.find { !offerName.isNullOrBlank() && it.name.contains(offerName, ignoreCase = true) }
    // Dial code precedence: the cached offer's executableCode, then a non-blank offerCode from the
    // transaction, then the transaction's ussdCode.
    val rawDialCode = matchedOffer?.executableCode ?: offerCode?.takeIf { it.isNotBlank() } ?: tx.ussdCode
    // A null or blank phone still dials, but on the Express path it rules out chaining.
    val phoneToUse = tx.customerPhone
    // Without a matched offer the retry dials on SIM slot 0.
    val simToUse = matchedOffer?.dialingSim ?: 0
    val providerCode = tx.providerCode
    val offerIdForRouting = matchedOffer?.id
    if (settings.advancedMode) {
        // Only smart offers get a plan. prepare yields either Blocked, whose reason is reported,
        // or Ready, whose routeConfig is passed to the launch.
        val plan = matchedOffer?.takeIf { it.isSmartOffer }
            ?.let { SmartOfferLaunch.prepare(it, phoneToUse) }
        // A blocked smart-offer plan launches nothing; its reason is reported instead. Unmatched
        // or non-smart offers launch with a null route config.
        val launchReason = if (plan is LaunchPlan.Blocked) {
            plan.reason
        } else {
            // The value startAdvanced returns becomes the reason handed to applyRetryResult.
            UssdRunner.startAdvanced(
                context, rawDialCode, phoneToUse, simToUse,
                (plan as? LaunchPlan.Ready)?.routeConfig,
                providerCode, offerIdForRouting
            )
        }
        withContext(Dispatchers.Main) {
            applyRetryResult(launchReason, context, onRefreshAccountBalance, isRetryingNow, retryAttemptCount, retryResponses)
        }
        // Advanced mode stops here, so it never logs a response or reports a result.
        return
    }
    // Dial, log, chain and report, shared with retryExpressRow.
    val chainRun = runExpressRetry(context, localStore, rawDialCode, phoneToUse, simToUse, providerCode, matchedOffer)
    val finalState = chainRun.state
    val displayResponse = chainRun.evidence
    withContext(Dispatchers.Main) {
        isRetryingNow.value = false
        // The count is raised once per finished Express retry, whatever its outcome.
        retryAttemptCount.value++
        actualUssdResponse.value = displayResponse
        // Every state except "SUCCESSFUL", including pending ones, shows as PERMANENT_FAILURE.
        retryCurrentStatusDisplay.value = if (finalState != "SUCCESSFUL") "PERMANENT_FAILURE" else "SUCCESSFUL"
        // Appends, so the evidence of each retry builds up in order, oldest first.
        retryResponses.value = retryResponses.value + displayResponse
        // The Toast shows at most the first 120 characters of the evidence.
        Toast.makeText(context, displayResponse.take(120), Toast.LENGTH_LONG).show()
        // Runs after the states are updated, on every Express retry.
        onRefreshAccountBalance()
    }
}

/**
 * Returns the fallback provider id, whether its stored fallback list has offers, and whether it is
 * paused. A null selected offer gives (null, false, false); so does any exception, including one
 * from the store.
 */
internal suspend fun fallbackOfferState(
    localStore: LocalStore,
    selectedOffer: OfferDto?,
    cachedOffers: State<List<OfferDto>>,
): Triple<String?, Boolean, Boolean> = runCatching {
    val fallbackStore = localStore.fallbackConfigs()
    // With no fallback source, the selected offer's own id is used.
    val fallbackProviderId = selectedOffer?.let { ExpressChain.fallbackSource(it, cachedOffers.value) { id -> fallbackStore.load(id)?.offers } ?: it.id }
    Triple(
        fallbackProviderId,
        fallbackProviderId != null && fallbackStore.offers(fallbackProviderId).isNotEmpty(),
        fallbackProviderId != null && fallbackStore.isPaused(fallbackProviderId)
    )
}.getOrDefault(Triple(null, false, false))

@Composable
internal fun RetryIcon(isSuccessful: Boolean) {
    // Tinted green while the transaction is not successful, grey once it is.
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Retry",
        tint = if (!isSuccessful) Green else Color.Gray
    )
}
