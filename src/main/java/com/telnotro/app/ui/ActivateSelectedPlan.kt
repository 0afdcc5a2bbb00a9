/*
 * Drives the activate click end to end inside one coroutine. It takes the selected plan, then runs
 * a main-thread preparation step, then the USSD payment, then the wallet activation. The
 * activating and error states are shared with the button UI and with the two result handlers. A
 * success refreshes the local cache before control passes to showActivatedPlan. Any thrown error,
 * from payment or from activation, reaches showActivationFailure.
 */
package com.telnotro.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.SubscriptionExpiry
import com.telnotro.app.execution.TokenPay
import com.telnotro.app.execution.TokenPayment
import com.telnotro.app.execution.UssdFailureReason
import com.telnotro.app.execution.UssdOutcome
import com.telnotro.app.network.TokenWalletClient
import com.telnotro.app.network.TokenWalletSnapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Buy-first, then activate: the plan price is paid over USSD on the chosen
 * SIM, and only an accepted payment lets the wallet client activate the
 * plan. The fresh snapshot is cached locally and shown on the main thread;
 * any failure is reported through [showActivationFailure].
 */
internal fun handleActivatePlanClick(
    scope: CoroutineScope,
    selectedPlan: MutableState<SubscriptionPlan?>,
    activating: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    statusMessage: MutableState<String>,
    context: Context,
    paySim: MutableState<Int>,
    walletClient: TokenWalletClient,
    localStore: LocalStore,
    walletSnapshot: MutableState<TokenWalletSnapshot?>,
) {
    // The work runs on the caller's scope. Each step that writes Compose state switches to
    // Dispatchers.Main explicitly.
    scope.launch {
        // With no plan selected, the click does nothing: no spinner appears and old errors stay
        // visible.
        val plan = selectedPlan.value ?: return@launch
        // The failure path clears this flag through showActivationFailure. The success path passes
        // it on to showActivatedPlan.
        activating.value = true
        errorMessage.value = ""

        // A payment that is not accepted fails the attempt with a
        // PaymentException carrying the USSD reason.
        val result =
            runCatching {
                // preparePayment receives statusMessage, so it runs on Main before the payment
                // starts.
                withContext(Dispatchers.Main) { preparePayment(plan, statusMessage) }
                // The SIM slot is read when the payment starts, not when the click happened.
                val paid = TokenPay.pay(context, plan.price, paySim.value)
                // Throwing here means activate never runs for an unaccepted payment, and
                // runCatching sends control to onFailure.
                if (!TokenPayment.accepted(paid)) {
                    throw TokenPayment.PaymentException(
                        TokenPayment.failureMessage(
                            when (paid) {
                                is UssdOutcome.Failed -> {
                                    // Example: a Failed outcome with INSUFFICIENT_AIRTIME, detail
                                    // "airtime" and response "R" gives "insufficient airtime R".
                                    val prefix =
                                        if (paid.reason == UssdFailureReason.INSUFFICIENT_AIRTIME) {
                                            "insufficient "
                                        } else {
                                            ""
                                        }
                                    prefix + paid.detail + " " + paid.response
                                }
                                is UssdOutcome.Unverified -> paid.response
                                is UssdOutcome.Success -> ""
                            },
                        ),
                    )
                }
                // The snapshot returned here becomes the runCatching result. Its exceptions also
                // land in onFailure and get the generic friendly message.
                walletClient.activate(plan.id, plan.name, plan.price)
            }
        result.onSuccess { snapshot ->
            // Keep the offline-fallback cache in sync with the fresh snapshot.
            localStore.saveCachedTokenBalance(snapshot.availableCredits)
            // The subscription counts as active if either the daily or the monthly flag is set.
            // The expiry is judged against the current clock.
            localStore.saveCachedSubscriptionStatus(
                snapshot.dailyActive || snapshot.monthlyActive,
                SubscriptionExpiry.active(
                    snapshot.dailyActive,
                    snapshot.dailyExpiresAt,
                    snapshot.monthlyActive,
                    snapshot.monthlyExpiresAt,
                    System.currentTimeMillis(),
                ),
            )
            // The cache writes above run on the scope's dispatcher; only the UI update moves to
            // Main.
            withContext(Dispatchers.Main) {
                showActivatedPlan(
                    snapshot,
                    plan,
                    context,
                    activating,
                    walletSnapshot,
                    statusMessage,
                )
            }
        }.onFailure { err ->
            withContext(Dispatchers.Main) {
                // Payment errors keep their USSD-derived text, while every other error gets
                // NetworkState's friendly fallback.
                showActivationFailure(err, context, activating, statusMessage, errorMessage)
            }
        }
    }
}
