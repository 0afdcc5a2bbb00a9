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

/**
 * Loads the switching rules (the client falls back to the rules kept on the phone) and the offers
 * their cards name, then shows them through [applyLoadedRules].
 */
internal fun loadSwitchingRules(
    scope: CoroutineScope,
    sessionToken: String,
    context: Context,
    availableOffers: MutableState<List<OfferDto>>,
    rulesList: MutableState<List<AutomaticSwitchingRule>>,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    scope.launch(Dispatchers.IO) {
        val offers = loadSwitchingRuleOffers(sessionToken, context)
        val res = AutomaticOfferSwitchingClient(BuildConfig.TELNOTRO_BASE_URL, sessionToken, context).list()
        withContext(Dispatchers.Main) {
            availableOffers.value = offers
            applyLoadedRules(res, rulesList, loading)
        }
    }
}
