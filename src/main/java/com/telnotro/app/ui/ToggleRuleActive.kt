package com.telnotro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnotro.app.BuildConfig
import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.AutomaticOfferSwitchingClient
import com.telnotro.app.network.OfferDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Saves [rule] with its `active` flag flipped (which re-arms the switching alarms), then reloads. */
internal fun toggleRuleActive(
    scope: CoroutineScope,
    sessionToken: String,
    context: Context,
    rule: AutomaticSwitchingRule,
    statusMessage: MutableState<String>,
    availableOffers: MutableState<List<OfferDto>>,
    rulesList: MutableState<List<AutomaticSwitchingRule>>,
    loading: MutableState<Boolean>,
) {
    scope.launch(Dispatchers.IO) {
        AutomaticOfferSwitchingClient(BuildConfig.TELNOTRO_BASE_URL, sessionToken, context).save(rule.copy(active = !rule.active))
        withContext(Dispatchers.Main) {
            statusMessage.value = if (rule.active) "${rule.ruleName} turned off" else "${rule.ruleName} turned on"
            loadSwitchingRules(scope, sessionToken, context, availableOffers, rulesList, loading)
        }
    }
}
