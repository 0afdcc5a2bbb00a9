/*
 * Builds an enabled, every-day rule from the editor's shared state, sends it through the remote
 * client, then works out its current status against the cached offers and reports success on the
 * main dispatcher. The second offer and its times are kept only when pairing is on; otherwise
 * those fields are empty strings.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.SwitchEngine
import com.telnotro.app.model.AutomaticSwitchingRule
import com.telnotro.app.network.AutomaticOfferSwitchingClient
import com.telnotro.app.network.OfferDto
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSwitchingRule(
    editingRule: AutomaticSwitchingRule?,
    startTimeB: String,
    endTimeB: String,
    sessionToken: String,
    context: Context,
    offers: MutableState<List<OfferDto>>,
    offerAId: MutableState<String>,
    offerBId: MutableState<String>,
    pairWithAnother: MutableState<Boolean>,
    startTimeA: MutableState<String>,
    endTimeA: MutableState<String>,
    onSaved: () -> Unit,
    isSaving: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    // When editing, the existing id and creation time are reused, so the saved rule keeps the
    // identity of the one being edited.
    val ruleId = editingRule?.id ?: UUID.randomUUID().toString()
    val offerAName = offers.value.firstOrNull { it.id == offerAId.value }?.name ?: "Offer"
    // If no loaded offer matches, the B name is null and the rule is named after A alone, even
    // when pairing is on.
    val offerBName = offers.value.firstOrNull { it.id == offerBId.value }?.name
    // Constructor order: id, name, offer A, offer B, start A, end A, repeat, custom dates,
    // weekdays, enabled, createdAt, start B, end B.
    val rule = AutomaticSwitchingRule(
        ruleId,
        if (pairWithAnother.value && offerBName != null) "$offerAName / $offerBName" else offerAName,
        offerAId.value,
        if (pairWithAnother.value) offerBId.value else "",
        startTimeA.value,
        endTimeA.value,
        "Every Day",
        null,
        "Mon,Tue,Wed,Thu,Fri,Sat,Sun",
        true,
        editingRule?.createdAt ?: System.currentTimeMillis(),
        if (pairWithAnother.value) startTimeB else "",
        if (pairWithAnother.value) endTimeB else "",
    )
    // If this call throws, nothing below runs, so the saving flag and status message are left
    // unchanged.
    AutomaticOfferSwitchingClient(
        com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL,
        sessionToken,
        context,
    ).save(rule)
    val status = SwitchEngine.status(rule, LocalStore(context).cachedOffers(), System.currentTimeMillis())
    // The success updates write state that the UI reads, so they are done on the main dispatcher.
    withContext(Dispatchers.Main) {
        showSwitchingRuleSaved(status, onSaved, isSaving, statusMessage)
    }
}
