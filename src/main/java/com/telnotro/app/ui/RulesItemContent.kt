/*
 * Renders one row of the rules list by its position. It looks up the rule at the given index,
 * computes its status with SwitchEngine from the current offers and time tick, and places
 * AutomaticSwitchingRuleCardContent inside a full-width card. The card border is 1 dp wide: Green
 * for active rules and Palette.line otherwise. Callbacks and state holders are passed on unchanged
 * to the card content.
 */
package com.telnotro.app.ui

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telnotro.app.execution.SwitchEngine
import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.OfferDto

import kotlinx.coroutines.CoroutineScope

class RulesItemContent(
    private val items: List<AutomaticSwitchingRule>,
    private val availableOffers: MutableState<List<OfferDto>>,
    private val nowTick: MutableState<Long>,
    private val onGoForm: (AutomaticSwitchingRule) -> Unit,
    private val scope: CoroutineScope,
    private val sessionToken: String,
    private val context: Context,
    private val statusMessage: MutableState<String>,
    private val rulesList: MutableState<List<AutomaticSwitchingRule>>,
    private val loading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // items is the list given at construction, so an index past its end throws.
        val rule = items[index]
        // Reading availableOffers.value and nowTick.value here subscribes this item to both, so
        // the status is recomputed when the offers change or the tick advances.
        val status = SwitchEngine.status(rule, availableOffers.value, nowTick.value)
        // Active rules get a green outline.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Palette.card),
            border = BorderStroke(1.dp, if (rule.active) Green else Palette.line)
        ) {
            AutomaticSwitchingRuleCardContent(
                status = status,
                rule = rule,
                onGoForm = onGoForm,
                scope = scope,
                sessionToken = sessionToken,
                context = context,
                statusMessage = statusMessage,
                availableOffers = availableOffers,
                rulesList = rulesList,
                loading = loading
            )
        }
    }
}
