/*
 * Deletes one automatic switching rule on the server by its id. It then calls reloadAfterDelete on
 * the main thread, handing on the same state holders, scope and session token so the screen's
 * lists can be rebuilt.
 */
package com.telnotro.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.AutomaticOfferSwitchingClient
import com.telnotro.app.network.OfferDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteAutomaticRule(
    sessionToken: String,
    context: Context,
    rule: AutomaticSwitchingRule,
    statusMessage: MutableState<String>,
    availableOffers: MutableState<List<OfferDto>>,
    rulesList: MutableState<List<AutomaticSwitchingRule>>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>
) {
    AutomaticOfferSwitchingClient(com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL, sessionToken, context).delete(rule.id)
    // Switches to Main before reloading so the state writes run on the UI thread. If delete
    // throws, the exception leaves this function and no reload happens.
    withContext(Dispatchers.Main) {
        reloadAfterDelete(context, statusMessage, availableOffers, rulesList, scope, sessionToken, loading)
    }
}
