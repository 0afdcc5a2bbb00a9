/*
 * Applies a successful plan activation to screen state. It clears the activating flag, stores the
 * returned wallet snapshot and reports "<plan> activated." in the status message and as a long
 * toast.
 */
package com.telnotro.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.telnotro.app.network.TokenWalletSnapshot

/**
 * Reset the activating spinner, show the wallet [snapshot] the activation returned and report the
 * activated [plan].
 */
fun showActivatedPlan(
    snapshot: TokenWalletSnapshot,
    plan: SubscriptionPlan,
    context: Context,
    activating: MutableState<Boolean>,
    walletSnapshot: MutableState<TokenWalletSnapshot?>,
    statusMessage: MutableState<String>,
) {
    activating.value = false
    walletSnapshot.value = snapshot
    statusMessage.value = "${plan.name} activated."
    // The toast reads the message back from state, so its text matches the status line.
    // Toast.makeText needs a Looper thread, so call this on the main thread.
    Toast.makeText(context, statusMessage.value, Toast.LENGTH_LONG).show()
}
