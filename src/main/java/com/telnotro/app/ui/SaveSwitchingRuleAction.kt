package com.telnotro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnotro.app.model.AutomaticSwitchingRule
import kotlinx.coroutines.CoroutineScope

/**
 * Usable wherever a () -> Unit is expected; each invoke passes all sixteen captured values to
 * submitSwitchingRuleForm.
 */
class SaveSwitchingRuleAction(
    val startTimeB: String,
    val endTimeB: String,
    val scope: CoroutineScope,
    val offers: MutableState<*>,
    val offerAId: MutableState<*>,
    val offerBId: MutableState<*>,
    val pairWithAnother: MutableState<*>,
    val startTimeA: MutableState<*>,
    val endTimeA: MutableState<*>,
    val errorMessage: MutableState<*>,
    val rule: AutomaticSwitchingRule?,
    val sessionToken: String,
    val context: Context,
    val isSaving: MutableState<*>,
    val onSaved: () -> Unit,
    val statusMessage: MutableState<*>,
) : Function0<Unit> {
    /**
     * Nine arguments share the type MutableState<*>, so swapping two still compiles; keep this
     * order matched to submitSwitchingRuleForm.
     */
    override fun invoke(): Unit = submitSwitchingRuleForm(
        startTimeB,
        endTimeB,
        scope,
        offers,
        offerAId,
        offerBId,
        pairWithAnother,
        startTimeA,
        endTimeA,
        errorMessage,
        rule,
        sessionToken,
        context,
        isSaving,
        onSaved,
        statusMessage,
    )
}
