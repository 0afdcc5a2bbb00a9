package com.telnotro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.OfferDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Switching Rule Form's Save (through [SaveSwitchingRuleAction]): needs an offer for Variant A, then
 * runs [saveSwitchingRule] off the main thread; a failure clears the busy flag and shows its
 * message in [errorMessage]. The states come in untyped from the adapter, in this order.
 */
@Suppress("UNCHECKED_CAST")
internal fun submitSwitchingRuleForm(
    startTimeB: String,
    endTimeB: String,
    scope: CoroutineScope,
    offers: MutableState<*>,
    offerAId: MutableState<*>,
    offerBId: MutableState<*>,
    pairWithAnother: MutableState<*>,
    startTimeA: MutableState<*>,
    endTimeA: MutableState<*>,
    errorMessage: MutableState<*>,
    rule: AutomaticSwitchingRule?,
    sessionToken: String,
    context: Context,
    isSaving: MutableState<*>,
    onSaved: () -> Unit,
    statusMessage: MutableState<*>,
) {
    val error = errorMessage as MutableState<String>
    val saving = isSaving as MutableState<Boolean>
    if (saving.value) return
    if ((offerAId.value as String).isBlank()) {
        error.value = "Choose the offer for Variant A."
        return
    }
    error.value = ""
    saving.value = true
    scope.launch(Dispatchers.IO) {
        try {
            saveSwitchingRule(
                rule, startTimeB, endTimeB, sessionToken, context,
                offers as MutableState<List<OfferDto>>,
                offerAId as MutableState<String>,
                offerBId as MutableState<String>,
                pairWithAnother as MutableState<Boolean>,
                startTimeA as MutableState<String>,
                endTimeA as MutableState<String>,
                onSaved, saving, statusMessage as MutableState<String>,
            )
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                saving.value = false
                error.value = e.message ?: "Could not save the rule. Please try again."
            }
        }
    }
}
