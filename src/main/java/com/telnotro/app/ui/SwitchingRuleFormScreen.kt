package com.telnotro.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.AuthStore
import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.OfferDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The rule Automatic Switching hands to the Switching Rule Form; null for a new rule. */
internal val editingSwitchingRule = mutableStateOf<AutomaticSwitchingRule?>(null)

/**
 * The Switching Rule Form: Variant A's offer and times, optionally paired with Variant B's offer
 * and times; Save stores the rule (and arms its alarms) and goes back to the list.
 */
@Composable
fun SwitchingRuleFormScreen(back: () -> Unit) {
    val ctx = LocalContext.current
    val sessionToken = remember { AuthStore(ctx).load()?.token.orEmpty() }
    val rule = remember { editingSwitchingRule.value }
    val scope = rememberCoroutineScope()
    val offers = remember { mutableStateOf(emptyList<OfferDto>()) }
    val offerAId = remember { mutableStateOf(rule?.primaryOfferId.orEmpty()) }
    val offerBId = remember { mutableStateOf(rule?.fallbackOfferId.orEmpty()) }
    val pairWithAnother = remember { mutableStateOf(!rule?.fallbackOfferId.isNullOrBlank()) }
    val startTimeA = remember { mutableStateOf(rule?.startTime ?: "06:00") }
    val endTimeA = remember { mutableStateOf(rule?.endTime ?: "18:00") }
    val startTimeB = remember { mutableStateOf(rule?.startTimeB.orEmpty()) }
    val endTimeB = remember { mutableStateOf(rule?.endTimeB.orEmpty()) }
    val isSaving = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        offers.value = withContext(Dispatchers.IO) { loadSwitchingRuleOffers(sessionToken, ctx) }
    }

    Page(if (rule == null) "New Switching Rule" else "Edit Switching Rule", back) {
        OfferPicker("Variant A offer", offers.value, offerAId)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(startTimeA.value, { startTimeA.value = it }, Modifier.weight(1f), label = { Text("A starts (HH:MM)") }, singleLine = true)
            OutlinedTextField(endTimeA.value, { endTimeA.value = it }, Modifier.weight(1f).padding(start = 8.dp), label = { Text("A ends (HH:MM)") }, singleLine = true)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(pairWithAnother.value, { pairWithAnother.value = it })
            Text("Pair with another offer (Variant B)", Modifier.padding(start = 8.dp))
        }
        if (pairWithAnother.value) {
            OfferPicker("Variant B offer", offers.value.filter { it.id != offerAId.value }, offerBId)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(startTimeB.value, { startTimeB.value = it }, Modifier.weight(1f), label = { Text("B starts (HH:MM)") }, singleLine = true)
                OutlinedTextField(endTimeB.value, { endTimeB.value = it }, Modifier.weight(1f).padding(start = 8.dp), label = { Text("B ends (HH:MM)") }, singleLine = true)
            }
        }
        if (statusMessage.value.isNotBlank()) SwitchingRuleStatusText(statusMessage)
        if (errorMessage.value.isNotBlank()) SwitchingRuleErrorText(errorMessage)
        Button(
            onClick = SaveSwitchingRuleAction(
                startTimeB.value, endTimeB.value, scope, offers, offerAId, offerBId, pairWithAnother, startTimeA,
                endTimeA, errorMessage, rule, sessionToken, ctx, isSaving, back, statusMessage,
            ),
            enabled = !isSaving.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Green),
        ) { Text(if (isSaving.value) "Saving..." else "Save Rule") }
    }
}

/** A button naming the chosen offer that opens the offer menu ([SwitchOfferPickerItems]). */
@Composable
private fun OfferPicker(label: String, shown: List<OfferDto>, selectedId: MutableState<String>) {
    val open = remember { mutableStateOf(false) }
    val chosen = shown.firstOrNull { it.id == selectedId.value }?.name ?: "Choose"
    Box {
        OutlinedButton(onClick = { open.value = true }, Modifier.fillMaxWidth()) { Text("$label: $chosen") }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            SwitchOfferPickerItems(shown, open) { selectedId.value = it }
        }
    }
}
