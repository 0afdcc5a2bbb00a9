package com.telnotro.app.execution

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.ResponseTexts
import com.telnotro.app.offline.PaymentSyncWorker
import com.telnotro.app.transactions.ResultReporter
import com.telnotro.app.transactions.TransactionEvents
import com.telnotro.app.utils.ExpressUssd
import org.json.JSONArray

/**
 * Executes one automatic retry.
 *
 * Every precondition is re-checked before dialling (claim, wait marker, offer,
 * service state, settled round). In advanced mode the retry is released and
 * retried later when the dialer is busy or the launch is denied; in express
 * mode the outcome is logged, recorded and handed on to AutoRetry.afterFailure.
 */
class AutoRetryWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val offerId = inputData.getString("offer").orEmpty()
        val logicalCode = inputData.getString("code").orEmpty()
        val recipient = inputData.getString("to").orEmpty()
        // Defaults to 0 when absent; the dial and afterFailure are given attempt + 1.
        val attempt = inputData.getInt("done", 0)

        val store = LocalStore(context)
        // The exact alarm for this attempt is no longer needed.
        runCatching { AutoRetryReceiver.cancel(context, logicalCode, attempt) }

        // Claim before touching the dialer so only one runner executes this attempt.
        if (!AutoRetry.claimAttempt(store, logicalCode, attempt)) return Result.success()

        // Runs only after the claim succeeds, so only the runner that owns the attempt clears it.
        AutoRetry.clearUnresolvedDue(store, logicalCode)

        // The wait marker is consumed here; without it there is nothing to retry.
        if (!RetryWait.consume(store, logicalCode)) return Result.success()

        val offer = store.cachedOffers().firstOrNull { it.id == offerId } ?: return Result.success()
        // These early exits return success and keep the claim, so this attempt is not run again.
        if (!store.serviceOn() || store.isOwnerSuccessful(logicalCode)) return Result.success()
        if (ConnectionRetry.alreadyCompleted(store, logicalCode)) return Result.success()

        if (store.loadSettings().advancedMode) {
            // Dialer busy: give the attempt back and let WorkManager try again.
            if (!TelnoTroAccessibilityService.isIdle()) {
                AutoRetry.releaseAttempt(store, logicalCode)
                // Releasing first lets the rerun by WorkManager win claimAttempt again for the
                // same attempt.
                return Result.retry()
            }
            val plan = SmartOfferLaunch.prepare(offer, recipient)
            val denial = when (plan) {
                is LaunchPlan.Blocked -> plan.reason
                is LaunchPlan.Ready -> UssdRunner.startAdvanced(
                    context, plan.ussdCode, recipient, offer.dialingSim,
                    plan.routeConfig, logicalCode, offer.id, attempt + 1
                )
            }
            // A null result means a dial was actually started; any other outcome dialled nothing.
            if (denial != null) AutoRetry.releaseAttempt(store, logicalCode)
            // A denied launch is retried later by WorkManager after the claim was released above.
            return if (denial == null) Result.success() else Result.retry()
        }

        val outcome = UssdRunner.runExpress(
            context, offer.executableCode, recipient,
            offer.dialingSim, transactionCode = logicalCode,
            offerId = offerId
        )
        val state = ExpressUssd.stateOf(outcome)
        val evidence = ExpressUssd.evidenceOf(outcome)
        store.responseLog().add(
            logicalCode, System.currentTimeMillis(),
            ResponseTexts.kind("retry", outcome), ResponseTexts.of(outcome)
        )

        val chain = ExpressChainRun.continueIfRecommended(
            context, store, offer, logicalCode, recipient, state, evidence, "AUTO_RETRY"
        )
        val finalState = chain.state
        val finalEvidence = chain.evidence
        // A successful chain of more than one attempt succeeded on a fallback offer.
        val fallback = if (finalState == "SUCCESSFUL" && chain.attempts.size > 1) chain.attempts.last() else null
        // A blank fallback name is recorded as null.
        val fallbackName = fallback?.name?.takeIf { it.isNotBlank() }
        store.recordUssdResult(
            logicalCode, finalState, finalEvidence, fallbackName,
            fallback?.price, fallback?.offerId,
            offerId = offer.id,
            designation = if (fallback != null) "FALLBACK" else "PRIMARY"
        )

        // Final states are saved locally with the attempt chain and synced; any other state is
        // reported by code instead.
        when (finalState) {
            "SUCCESSFUL", "FAILED", "CANCELLED" -> {
                store.saveLocalResult(
                    logicalCode, finalState, finalEvidence,
                    JSONArray(chain.attempts.map { it.toJson() })
                )
                // A failed sync must not stop the change notice or afterFailure below.
                runCatching { PaymentSyncWorker.syncNow(context) }
            }
            else -> ResultReporter.reportByCode(
                context, logicalCode, finalState, finalEvidence, chain.attempts
            )
        }
        TransactionEvents.notifyChanged()
        // Called for every final state, successful ones included.
        AutoRetry.afterFailure(
            context, store, offerId, logicalCode, recipient, finalState, finalEvidence, attempt + 1
        )
        // Express mode never asks WorkManager to retry, even on failure; any further attempt is
        // left to AutoRetry.afterFailure.
        return Result.success()
    }
}
