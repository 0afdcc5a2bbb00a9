/*
 * Runs an express USSD request for an offer off the calling dispatcher, then shows a readable
 * status, logs the outcome and closes the quick-dial record for qdCode with the derived state and
 * evidence.
 */
package com.telnotro.app.ui

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.telnotro.app.execution.UssdOutcome
import com.telnotro.app.execution.UssdRunner
import com.telnotro.app.network.OfferDto
import com.telnotro.app.transactions.QuickDialRecorder
import com.telnotro.app.utils.ExpressUssd

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the express USSD path on the IO dispatcher, reports the typed outcome to
 * [statusText] and records it.
 */
internal suspend fun recordExpressOutcome(
    appContext: Context?,
    qdCode: String,
    context: Context,
    dto: OfferDto,
    customerPhone: String,
    statusText: MutableState<String>,
) {
    // withContext suspends the caller until runExpress returns on the IO pool, so the status below
    // always reflects a finished run.
    val outcome = withContext(Dispatchers.IO) {
        UssdRunner.runExpress(context, dto.executableCode, customerPhone, dto.dialingSim)
    }
    val state = ExpressUssd.stateOf(outcome)
    // trim drops the stray trailing space when response is empty, e.g. reason "R", detail "x",
    // response "" gives "Failed (R): x".
    val statusMsg = when (outcome) {
        is UssdOutcome.Success -> "Done: ${outcome.response}"
        is UssdOutcome.Unverified -> "Sent, not confirmed: ${outcome.response}"
        is UssdOutcome.Failed -> "Failed (${outcome.reason}): ${outcome.detail} ${outcome.response}".trim()
    }
    statusText.value = statusMsg
    Log.d("USSD_EXPRESS", "$state ${ExpressUssd.evidenceOf(outcome)}")
    // appContext must be non-null here; the status text is already set before this call.
    QuickDialRecorder.finish(appContext!!, qdCode, state, ExpressUssd.evidenceOf(outcome))
}
