package com.telnotro.app.execution

import android.content.Context
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.TokenWalletClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

// Buys a plan from the phone: pays through TokenPay, then activates the plan
// on the token wallet and caches the new balance.
object RemoteBuy {
    // Plan id to (display name, price).
    val PLANS: Map<String, Pair<String, Int>> = mapOf(
        "daily" to ("Daily Subscription" to 30),
        "7days" to ("7 Days Subscription" to 180),
        "1month" to ("1 Month Subscription" to 700),
        "150ussd" to ("150 USSD Requests" to 25),
        "300ussd" to ("300 USSD Requests" to 50),
        "600ussd" to ("600 USSD Requests" to 100),
    )

    // Returns why the purchase is refused, or null when it may go ahead.
    fun refusal(plan: String, amount: Int): String? {
        // Anything not listed is not sold.
        val (_, expected) = PLANS[plan] ?: return "This plan is not sold"
        // The amount must be the plan's own price.
        if (expected != amount) return "The price does not match the plan"
        return null
    }

    /**
     * Both checks run before the sign-in check and the payment, so a wrong plan or price never
     * reaches TokenPay.
     */
    fun run(context: Context, plan: String, amount: Int): RemoteOutcome {
        refusal(plan, amount)?.let {
            return RemoteOutcome(status = "REJECTED", error = it)
        }
        // getValue cannot throw here, because refusal only returns null for a listed plan.
        val name = PLANS.getValue(plan).first

        // The token is read before paying, so a signed-out phone is refused without being charged.
        val token = AuthStore(context).load()?.token
            ?: return RemoteOutcome(
                status = "REJECTED",
                error = "The phone is signed out",
            )

        // Paid from the USSD SIM; anything but 2 means SIM 1, since the payment dials that exact line.
        val line = if (LocalStore(context).loadSettings().ussdSim == 2) 2 else 1
        // The calling thread blocks until the payment finishes.
        val outcome = runBlocking(Dispatchers.IO) { TokenPay.pay(context, amount, line) }

        // When the payment is not accepted, nothing is activated and no balance is cached.
        if (!TokenPayment.accepted(outcome)) {
            return RemoteOutcome(
                status = "FAILED",
                error = TokenPayment.failureMessage(
                    when (outcome) {
                        is UssdOutcome.Success -> ""
                        is UssdOutcome.Unverified -> outcome.response
                        is UssdOutcome.Failed ->
                            "${if (outcome.reason == UssdFailureReason.INSUFFICIENT_AIRTIME) "insufficient " else ""}${outcome.detail} ${outcome.response}"
                    },
                ),
            )
        }

        return try {
            val snapshot = TokenWalletClient(BuildConfig.TELNOTRO_BASE_URL, token, context).activate(plan, name, amount)
            // The cache is updated only after activation returns a snapshot.
            LocalStore(context).saveCachedTokenBalance(snapshot.availableCredits)
            RemoteOutcome(
                status = "SUCCESSFUL",
                result = mapOf(
                    "plan" to plan,
                    "plan_name" to name,
                    "amount" to amount,
                    "tokens" to snapshot.availableCredits,
                ),
            )
        } catch (e: Exception) {
            // The payment already went through, so only activation is missing.
            RemoteOutcome(
                status = "FAILED",
                error = "Payment was sent but the plan is not active yet. Open the app to finish; do not pay again.",
            )
        }
    }
}
