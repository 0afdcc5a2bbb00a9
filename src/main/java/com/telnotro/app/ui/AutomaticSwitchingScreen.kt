/*
 * Shows the switching rules, whose list and offers loadSwitchingRules loads into remembered
 * states. The same states go to RulesItemContent, so each card's actions can reload them. Opening
 * the form means first setting the shared editingSwitchingRule and then calling open with the
 * form's title; null in that holder means a new rule.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.AuthStore
import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.OfferDto

/**
 * Automatic Switching: the switching rules as cards ([RulesItemContent]) with Edit, Turn on/off
 * and Delete, and a way to a new rule. The rule to edit goes to the form through
 * [editingSwitchingRule]; [open] opens the form by its title.
 */
@Composable
fun AutomaticSwitchingScreen(back: () -> Unit, open: (String) -> Unit) {
    val ctx = LocalContext.current
    // The token is empty when no one is signed in, and it is passed on as it is.
    val sessionToken = remember { AuthStore(ctx).load()?.token.orEmpty() }
    val scope = rememberCoroutineScope()
    val rulesList = remember { mutableStateOf(emptyList<AutomaticSwitchingRule>()) }
    val availableOffers = remember { mutableStateOf(emptyList<OfferDto>()) }
    val loading = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    // The cards' status is worked out at this time; it is taken again on every load.
    val nowTick = remember { mutableStateOf(System.currentTimeMillis()) }
    // The holder is set before open, so the form finds the chosen rule when it opens.
    val onGoForm: (AutomaticSwitchingRule) -> Unit = { rule ->
        editingSwitchingRule.value = rule
        open("Switching Rule Form")
    }

    // The load runs once when the screen enters composition, using the screen's scope and the
    // loading flag.
    LaunchedEffect(Unit) { loadSwitchingRules(scope, sessionToken, ctx, availableOffers, rulesList, loading) }
    // The effect is keyed on the list value, so it restarts only when a load assigns a list that
    // is not equal to the one before.
    LaunchedEffect(rulesList.value) { nowTick.value = System.currentTimeMillis() }

    Page("Automatic Switching", back) {
        // The holder is cleared first, so the form opens empty instead of showing the last rule
        // that was edited.
        PillButton(
            text = "+ New Rule", bgColor = Green, textColor = Color.White, modifier = Modifier.fillMaxWidth(),
            onClick = {
                editingSwitchingRule.value = null
                open("Switching Rule Form")
            },
        )
        if (statusMessage.value.isNotBlank()) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Palette.softGreen)) {
                StatusMessageContent(statusMessage)(this)
            }
        }
        val rules = rulesList.value
        // The empty-state hint is hidden while loading is true.
        if (rules.isEmpty() && !loading.value) {
            Text("No switching rules yet. Tap + New Rule to create one.", color = Palette.sub)
        }
        // The row content is built once per recomposition and shared by every row.
        val content = RulesItemContent(
            rules, availableOffers, nowTick, onGoForm, scope, sessionToken, ctx, statusMessage, rulesList, loading,
        )
        // weight(1f) gives the list the height left over in the page's column.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by rule id, and the ids must be unique.
            items(rules.size, key = { rules[it].id }) { index -> content(this, index) }
        }
    }
}
