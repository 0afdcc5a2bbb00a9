/*
 * Starts one USSD purchase as a coroutine on IO and returns its Job, so the caller can cancel it.
 * The outcome is handed back on the main thread.
 */
package com.telnotro.app.ui

import android.content.Context
import android.util.Log
import com.telnotro.app.execution.UssdOutcome
import com.telnotro.app.execution.UssdRunner
import com.telnotro.app.network.ChainOffer
import com.telnotro.app.network.UssdChainClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Buys one chain entry: dials its USSD code on its own SIM through [UssdRunner.runExpress] (no
 * customer phone; the entry's offer id goes along for its rules), then hands the outcome to
 * [onDone] on the main thread. [label] only tags the log line; [chainClient] is the caller's chain
 * client and is not needed for the dial itself.
 */
internal fun CoroutineScope.launchChainPurchase(
    context: Context,
    item: ChainOffer,
    label: String,
    @Suppress("UNUSED_PARAMETER") chainClient: UssdChainClient,
    onDone: (UssdOutcome) -> Unit,
): Job = launch(Dispatchers.IO) {
    // null fills the customer-phone slot. The SIM to dial on and the offer id both come from the
    // chain entry.
    val outcome = UssdRunner.runExpress(context, item.ussdCode, null, item.dialingSim, offerId = item.offerId)
    // The line is tagged CHAIN_PURCHASE and carries the entry's name, the label and the outcome.
    Log.d("CHAIN_PURCHASE", "${item.name} $label: $outcome")
    // onDone runs on Main so it can write Compose state. If the job is cancelled before this
    // point, onDone never runs.
    withContext(Dispatchers.Main) { onDone(outcome) }
}
