/*
 * Reports a finished rule deletion in the shared status message. It then passes the same state
 * holders to loadSwitchingRules, so the rule list is fetched again with the session token.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.OfferDto
import kotlinx.coroutines.CoroutineScope

/** After a rule is deleted: says so and reloads the rules. */
internal fun reloadAfterDelete(
    context: Context,
    statusMessage: MutableState<String>,
    availableOffers: MutableState<List<OfferDto>>,
    rulesList: MutableState<List<AutomaticSwitchingRule>>,
    scope: CoroutineScope,
    sessionToken: String,
    loading: MutableState<Boolean>,
) {
    statusMessage.value = "Rule deleted"
    loadSwitchingRules(scope, sessionToken, context, availableOffers, rulesList, loading)
}
