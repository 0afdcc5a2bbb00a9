/*
 * Wraps a rule deletion as a no-argument click callback. Each invoke starts a coroutine in the
 * given scope on Dispatchers.IO, and that coroutine runs deleteAutomaticRule with the stored rule,
 * token, context and state holders.
 */
package com.telnotro.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.OfferDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteAutomaticRuleAction(
    private val scope: CoroutineScope,
    private val sessionToken: String,
    private val context: Context,
    private val rule: AutomaticSwitchingRule,
    private val statusMessage: MutableState<String>,
    private val availableOffers: MutableState<List<OfferDto>>,
    private val rulesList: MutableState<List<AutomaticSwitchingRule>>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Returns at once, so the click handler never waits on the network. Cancelling scope also
        // cancels a delete that is still running.
        scope.launch(Dispatchers.IO) {
            deleteAutomaticRule(sessionToken, context, rule, statusMessage, availableOffers, rulesList, scope, loading)
        }
    }
}
